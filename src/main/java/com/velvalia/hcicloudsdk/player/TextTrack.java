/*
 * Holds one entry of a position map: a voice start position and the span of text it covers. The
 * static search finds, in a list sorted by voice start, the entry whose range of voice positions
 * holds a given position. The large and small methods compare positions while treating -1 as an
 * unbounded upper end, and search uses -1 as the next start after the last entry.
 */
package com.velvalia.hcicloudsdk.player;

import com.velvalia.hcicloudsdk.common.utils.CloudLog;

import java.util.ArrayList;

/**
 * <p>
 * <b>TextTrack</b>
 * </p>
 * <p>
 * 本类的作用是记录当前发音人读出的词在待合成的整个字符串中的位置，在播放过程中解析发音人的回调消息，根据开始时间读取该词在字符串中的位置，界面上显示相同位置的内容。
 * </p>
 */

final class TextTrack {
    private static final String TAG = TextTrack.class.getSimpleName();

    /**
     * This field and mTextEndPosition give the entry's span in the text; search never reads them,
     * it only returns the entry that holds them.
     */
    private int mTextStartPosition;

    private int mTextEndPosition;

    /**
     * The key that search orders and compares on; the list passed to search must be ascending in
     * it.
     */
    private int mVoiceStartPosition;

    public int getVoiceStartPosition() {
        return mVoiceStartPosition;
    }

    public void setVoiceStartPosition(int position) {
        this.mVoiceStartPosition = position;
    }

    public int getTextStartPosition() {
        return mTextStartPosition;
    }

    public void setTextStartPosition(int position) {
        this.mTextStartPosition = position;
    }

    public int getTextEndPosition() {
        return mTextEndPosition;
    }

    public void setTextEndPosition(int position) {
        this.mTextEndPosition = position;
    }

    /**
     * Equal when voice start, text start and text end all match; null gives false. It takes a
     * TextTrack, so it overloads Object.equals rather than overriding it.
     */
    public boolean equals(TextTrack track) {
        boolean equal = false;
        if (track != null) {
            if (track.getVoiceStartPosition() == this.mVoiceStartPosition && track.getTextStartPosition() == this.mTextStartPosition
                && track.getTextEndPosition() == this.mTextEndPosition) {
                equal = true;
            }
        }
        return equal;
    }

    /**
     * Binary search over tracks sorted by voice start. It returns the track whose start is <=
     * voiceStart and below the next track's start. Null or empty input, or a voiceStart before
     * the first track's, gives null.
     */
    public static TextTrack search(ArrayList<TextTrack> trackList, int voiceStart) {

        TextTrack track = null;
        if (trackList != null) {
            int size = trackList.size();
            if (size != 0) {
                // Starts at the middle; sstart and send bound the indexes still possible, with
                // send exclusive.
                int search = size / 2;

                int sstart = 0;
                int send = size;
                boolean find = false;

                while (!find) {

                    // Example with starts [0, 100, 250] and voiceStart 300: index 1 (100, next
                    // 250) moves right to sstart 1 and search 2; index 2 (250, next -1) matches,
                    // so the last entry is returned.
                    track = trackList.get(search);
                    TextTrack nextTrack = null;
                    if (search + 1 < size) {
                        nextTrack = trackList.get(search + 1);
                    } else {
                        // 最后一个节点之后用 -1 表示无上界
                        nextTrack = new TextTrack();
                        nextTrack.setVoiceStartPosition(-1);
                    }

                    // voiceStart lies before this entry, so the answer is to the left.
                    if (small(voiceStart, track.mVoiceStartPosition)) {
                        if (search == 0) {
                            // Before the first track's voice: no track matches.
                            track = null;
                            break;
                        }
                        send = search;
                        search = (sstart + send) / 2;
                    } else if (large(voiceStart, nextTrack.mVoiceStartPosition)) {
                        // voiceStart is at or past the next entry's start, so the answer is to the
                        // right; with send exclusive, integer division lets search reach size - 1.
                        sstart = search;
                        search = (sstart + send) / 2;
                    } else {
                        find = true;
                        break;
                    }

                }
            } else {
                CloudLog.i(TAG, "trackList.size() : " + size);
                track = null;
            }
        } else {
            CloudLog.i(TAG, "trackList : " + trackList);
        }

        return track;
    }

    /**
     * -1 means unbounded: large(-1, x) is true and large(v, -1) is false. Otherwise the result is
     * value1 >= value2, so a voiceStart at the next track's start belongs to the next track.
     */
    private static boolean large(int value1, int value2) {
        boolean result = false;
        do {
            if (value1 == -1) {
                result = true;
                break;

            } else {
                if (value2 == -1) {
                    result = false;
                    break;
                } else if (value1 < value2) {
                    break;
                }
            }
            result = true;
        } while (false);

        return result;
    }

    /**
     * True when value1 < value2, with -1 as unbounded: small(-1, x) is false, and small(v, -1) is
     * true for any other v.
     */
    private static boolean small(int value1, int value2) {
        boolean result = false;

        do {
            if (value1 == -1) {
                break;
            } else {
                if (value2 != -1 && value1 >= value2) {
                    break;
                }
            }
            result = true;
        } while (false);

        return result;
    }
}
