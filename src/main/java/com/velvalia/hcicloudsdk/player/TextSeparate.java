/*
 * Splits text for synthesis into pieces of bounded length. separateText returns the whole string
 * as one piece when it is under LINE_MAX_CHAR_COUNT characters. Otherwise it walks the text once,
 * keeping a weighted count and the half-stop positions in stopCharList. It cuts at full-stop
 * characters, or at the last half-stop once the weighted limit is reached, or hard at the current
 * character when no half-stop was seen. Dots and commas that look like part of a domain name or a
 * number do not cut.
 */
package com.velvalia.hcicloudsdk.player;

import java.util.ArrayList;

/**
 * <p>
 * <b>TextSeparate</b>
 * </p>
 * <p>
 * 文本分割类，作用于TtsPlayer类，对待合成的文本分割以便合成合理时间长度的音频。
 * </p>
 */
final class TextSeparate {
    /**
     * The early check compares this with the raw length, but the scan compares it with a weighted
     * count. Each English letter or digit adds 1 and every other character adds 3, so about 100
     * Chinese characters reach it in the scan, while a 150-character Chinese text is still
     * returned whole by the early check.
     */
    public int LINE_MAX_CHAR_COUNT = 300;
    /**
     * A full stop cuts only when the piece since the last cut has at least this many raw
     * characters; a dot followed by a space is the one exception.
     */
    public int LINE_MIN_CHAR_COUNT = 50;

    public String DOMAIN_NAME_END = "com cn org www";
    public String DOMAIN_NAME_BEFORE = "www";

    // 标点符号控制
    public String FULL_STOP_CHAR = ".!?。！？,，、\n";
    public String HALF_STOP_CHAR = ";:；：)）\"“\t ";
    
    public String EN_CHAR = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890";
    public String NUMBER_CHAR = "1234567890";

    /**
     * Half-stop characters seen since the last cut, with their indexes; cleared at every cut so
     * the fallback cut never reaches back before start.
     */
    private ArrayList<Char> stopCharList;

    public TextSeparate() {
        stopCharList = new ArrayList<Char>();
    }

    /**
     * Null input gives null; any other input gives a list, and an empty string gives a list
     * holding the empty string.
     */
    public ArrayList<String> separateText(String textString) {
        ArrayList<String> list = null;
        if (textString == null) {
            list = null;
        } else {
            list = new ArrayList<String>();
            if (textString.length() < LINE_MAX_CHAR_COUNT) {
                list.add(textString);
            } else {
                int len = textString.length();
                int current = 0;
                int count = 0;
                int start = 0;

                char c;
                while (current < len) {
                    c = textString.charAt(current);
                    boolean isEngChar = EN_CHAR.indexOf(c) != -1;
                    if (isEngChar) {
                        count += 1;
                    } else {
                        count += 3;
                    }
                    // current is advanced before the checks, so from here on c sits at index
                    // current - 1 and substring(start, current) includes c.
                    current += 1;

                    boolean isFullStopChar = FULL_STOP_CHAR.indexOf(c) != -1;
                    if (isFullStopChar) {
                        // 处理域名符号
                        if (c == '.' && current + 1 <= len) {
                            // A dot followed by a space cuts at once, even when the piece is
                            // shorter than LINE_MIN_CHAR_COUNT.
                            char next = textString.charAt(current);
                            if (next == ' ') {
                                String lineString = textString.substring(start, current);
                                if (!"".equals(lineString)) {
                                    list.add(lineString);
                                }

                                start = current;
                                count = 0;
                                stopCharList.clear();

                                continue;
                            }
                        }

                        if (c == '.' && current > 3) {
                            String word = textString.substring(current - 4, current - 1);
                            boolean isNameBefore = DOMAIN_NAME_BEFORE.indexOf(word) != -1;
                            if (isNameBefore) {
                                continue;
                            }
                        }

                        // This test and the next skip a dot when the three, or else the two,
                        // characters after it occur in DOMAIN_NAME_END, as in ".com" or ".cn".
                        if (c == '.' && current + 3 <= len) {
                            String word = textString.substring(current, current + 3);
                            boolean isNameEnd = DOMAIN_NAME_END.indexOf(word) != -1;
                            if (isNameEnd) {
                                continue;
                            }
                        }
                        if (c == '.' && current + 2 <= len) {
                            String word = textString.substring(current, current + 2);
                            boolean isNameEnd = DOMAIN_NAME_END.indexOf(word) != -1;
                            if (isNameEnd) {
                                continue;
                            }
                        }
                        // 处理小数点
                        if (c == '.' && current + 1 <= len && current >= 2) {
                            // Compares the characters just before and just after c; in "3.14" the
                            // dot has 3 before it and 1 after it, so it does not cut.
                            String word = textString.substring(current - 2, current - 1);
                            String wordNext = textString.substring(current, current + 1);
                            boolean isNum = NUMBER_CHAR.indexOf(word) != -1;
                            boolean isNumNext = NUMBER_CHAR.indexOf(wordNext) != -1;
                            if (isNum && isNumNext) {
                                continue;
                            }
                        }
                        // 处理数字中的逗号
                        if (c == ',' && current + 1 <= len && current >= 2) {
                            // The same test for commas keeps "1,000" whole, while a comma between
                            // non-digits still cuts.
                            String word = textString.substring(current - 2, current - 1);
                            String wordNext = textString.substring(current, current + 1);
                            boolean isNum = NUMBER_CHAR.indexOf(word) != -1;
                            boolean isNumNext = NUMBER_CHAR.indexOf(wordNext) != -1;
                            if (isNum && isNumNext) {
                                continue;
                            }
                        }

                        // 切割句子
                        String lineString = textString.substring(start, current);
                        // When the piece is too short the full stop does not cut, and the code
                        // falls through to the half-stop and limit checks.
                        if (lineString != null && lineString.length() >= LINE_MIN_CHAR_COUNT) {
                            list.add(lineString);

                            start = current;
                            count = 0;
                            stopCharList.clear();

                            continue;
                        }
                    }

                    boolean isHalfStopChar = HALF_STOP_CHAR.indexOf(c) != -1;
                    if (isHalfStopChar) {
                        // Stores current - 1, the index of c itself, so a later cut at cha.index +
                        // 1 keeps the half-stop at the end of the earlier piece.
                        Char cha = new Char(c, current - 1);
                        stopCharList.add(cha);
                    }

                    // 这里有两种情况吧，可能已经过了最长文本限制了，那么就在最近的半停词划分;
                    // 可能到了文本末尾
                    if (count >= LINE_MAX_CHAR_COUNT) {
                        int stopSize = stopCharList.size();
                        if (stopSize > 0) {
                            Char cha = stopCharList.get(stopSize - 1);
                            String lineString = textString.substring(start, cha.index + 1);
                            if (!"".equals(lineString)) {
                                list.add(lineString);
                            }

                            // Example: start 0, last half-stop at index 120, limit reached at
                            // current 200: the piece is [0, 121) and scanning restarts at 121, so
                            // characters 121 to 199 are counted again for the next piece.
                            current = cha.index + 1;
                            start = current;
                            count = 0;
                            stopCharList.clear();

                            continue;
                        } else {
                            // No half-stop since the last cut: the cut is made right at current,
                            // which may split a word.
                            String lineString = textString.substring(start, current);
                            if (!"".equals(lineString)) {
                                list.add(lineString);
                            }

                            start = current;
                            count = 0;
                            stopCharList.clear();

                            continue;
                        }
                    } else if (current == len) {
                        String lineString = textString.substring(start, current);
                        if (!"".equals(lineString)) {
                            list.add(lineString);
                        }

                        stopCharList.clear();
                        break;
                    }
                }
            }
        }

        return list;
    }

    /**
     * A half-stop character and its index in the text being split.
     */
    protected static class Char {
        public char c;
        public int index;

        public Char(char cha, int indexInString) {
            c = cha;
            index = indexInString;
        }
    }
}
