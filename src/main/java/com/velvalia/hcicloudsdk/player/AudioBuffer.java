/*
 * Ring buffer of audio bytes between a writing synthesis thread and a reading playback thread,
 * with all waiting done on this object's monitor. A writer stores what fits, then waits until
 * reads bring the stored amount to half the capacity or less. waitForReadComplete waits until a
 * read finds the buffer empty. close and setComplete wake waiting threads, and a writer woken
 * after close returns AB_NOT_OPEN. The buffer also keeps running read and write totals and a list
 * of TextTrack entries that tie text ranges to write offsets.
 */
package com.velvalia.hcicloudsdk.player;

import com.velvalia.hcicloudsdk.common.utils.CloudLog;

import java.util.ArrayList;

final class AudioBuffer {

	private final String TAG = getClass().getSimpleName();
	/**
	 * Negative values are status codes; read returns a positive byte count on success and write
	 * returns AB_SUCCESS.
	 */
	public static final int AB_SUCCESS = 0;
	public static final int AB_EMPTY = -1;
	public static final int AB_FULL = -2;
	public static final int AB_BUSY = -3;
	public static final int AB_NOT_OPEN = -4;

	public static final int READER_STATE_NONE = 0;
	public static final int READER_STATE_PAUSED = 1;

	public static final int WRITER_STATE_NONE = 0;
	public static final int WRITER_STATE_WAIT_FOR_WRITE = 1;
	public static final int WRITER_STATE_WAIT_FOR_READ_COMPLETE = 2;

	private byte[] data = null;
	private int max_size = 0;
	/**
	 * Bytes currently stored; head is where the next write lands and tail where the next read
	 * starts, both taken modulo max_size.
	 */
	private int actual_size = 0;
	private int head = 0;
	private int tail = 0;
	private int opened = 0;
	private int writer_state = WRITER_STATE_NONE;
	private int reader_state = READER_STATE_NONE;
	/**
	 * TextTrack entries in the order setLastPosition adds them; open replaces the list with a new
	 * empty one.
	 */
	private ArrayList<TextTrack> m_DataPositionList = new ArrayList<TextTrack>();
	private int m_nTotalReadSize = 0;
	private int m_nTotalWriteSize = 0;

	public int getTotalReadSize() {
		return m_nTotalReadSize;
	}

	public int getTotalWriteSize() {
		return m_nTotalWriteSize;
	}

	protected void setLastPosition(TextTrack textTrack) {
		synchronized (m_DataPositionList) {
			if (m_DataPositionList != null) {
				m_DataPositionList.add(textTrack);
			} else {
				m_DataPositionList = new ArrayList<TextTrack>();
				m_DataPositionList.add(textTrack);
			}
		}
	}

	protected ArrayList<TextTrack> getDataPositionList() {
		return m_DataPositionList;
	}

	protected void clearDataPosition() {
		synchronized (m_DataPositionList) {
			m_DataPositionList.clear();
		}
	}

	public int getActualSize() {
		return actual_size;
	}

	public int getMaxSize() {
		return max_size;
	}

	/**
	 * Allocates storage only and leaves opened as it was, so read and write return AB_NOT_OPEN
	 * until open is called.
	 */
	public int create(int buffer_size) {
		max_size = buffer_size;
		actual_size = 0;
		data = new byte[max_size];
		tail = head = 0;
		writer_state = WRITER_STATE_NONE;
		reader_state = READER_STATE_NONE;

		return AB_SUCCESS;
	}

	public synchronized void setComplete() {
		CloudLog.i(TAG, "setComplete! notify");
		close();
		notifyAll();
	}

	public void destroy() {
	}

	/**
	 * Resets positions, totals and the track list without clearing the bytes, which later writes
	 * overwrite.
	 */
	public synchronized void open() {
		tail = actual_size = 0;
		head = 0;
		opened = 1;
		m_nTotalWriteSize = 0;
		m_nTotalReadSize = 0;
		m_DataPositionList = new ArrayList<TextTrack>();

		writer_state = WRITER_STATE_NONE;
		reader_state = READER_STATE_NONE;
	}

	public synchronized void close() {
		opened = 0;
		if (writer_state != WRITER_STATE_NONE) {
			writer_state = WRITER_STATE_NONE;
			notifyAll();
		}
	}

	public synchronized void pause() {
		if (opened == 1)
			reader_state = READER_STATE_PAUSED;
	}

	public synchronized void resume() {
		if (opened == 1)
			reader_state = READER_STATE_NONE;
	}

	/**
	 * Never waits: copies up to sizeInBytes bytes into voiceData from index 0. Returns AB_EMPTY
	 * when nothing is stored and AB_BUSY while paused.
	 */
	public synchronized int read(byte[] voiceData, int sizeInBytes) {
		int result = AB_SUCCESS;
		if (opened != 1) {
			result = AB_NOT_OPEN;
		} else if (reader_state != READER_STATE_NONE) {
			result = AB_BUSY;
		} else {
			int sz = actual_size;
			if (sz > sizeInBytes) { // size0 > size
				readCyclic(voiceData, sizeInBytes);
				// A waiting writer is woken only when at most half the capacity is in use. With
				// max_size 32000 and 20000 stored, reading 5000 leaves 15000, which is 16000 or
				// less, so the writer resumes.
				if (writer_state == WRITER_STATE_WAIT_FOR_WRITE
						&& (actual_size <= (max_size / 2))) {
					writer_state = WRITER_STATE_NONE;
					notifyAll();
				}
				result = sizeInBytes;
			} else if (sz <= 0) {
				// An empty read is what releases a thread blocked in waitForReadComplete.
				if (writer_state == WRITER_STATE_WAIT_FOR_READ_COMPLETE) {
					writer_state = WRITER_STATE_NONE;
					notifyAll();
				}
				result = AB_EMPTY;
			} else { // size0 <= size
				result = sz;
				readCyclic(voiceData, sz);
				if (writer_state == WRITER_STATE_WAIT_FOR_WRITE
						&& (actual_size <= (max_size / 2))) {
					writer_state = WRITER_STATE_NONE;
					notifyAll();
				}
			}
		}

		return result;
	}

	public synchronized int write(byte[] voiceData, int sizeInBytes) {
		int result = AB_SUCCESS;
		if (opened != 1) {
			result = AB_NOT_OPEN;
		} else {
			byte[] src = voiceData;
			int size = sizeInBytes;
			// With max_size 1000, 900 stored and a 300-byte write, 100 bytes go in and the other
			// 200 are copied to a new array. The writer then waits, and once reads bring the level
			// to 500 or less, the loop stores the 200.
			while (size > 0) {
				int delta = (max_size - actual_size);
				if (delta < size) { // delta < size
					if (delta > 0) { // 0 < delta < size
						writeCyclic(src, delta);
						size -= delta;
						byte[] buffer = new byte[size];
						System.arraycopy(src, delta, buffer, 0, size);
						src = buffer;
					}
					writer_state = WRITER_STATE_WAIT_FOR_WRITE;
					try {
						// An interrupt only prints a trace and the loop retries. A cleared opened
						// flag ends the loop, and the unwritten rest is dropped.
						wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (opened == 0) {
						result = AB_NOT_OPEN;
						break;
					}
				} else { // delta >= size
					writeCyclic(src, size);
					size = 0;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Returns AB_SUCCESS both when a read empties the buffer and when close or setComplete wakes
	 * it. Returns at once when the buffer is not open.
	 */
	public synchronized int waitForReadComplete() {
		int result = AB_SUCCESS;
		if (opened == 1) {
			writer_state = WRITER_STATE_WAIT_FOR_READ_COMPLETE;
			try {
				wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Caller must hold the monitor and ask for no more than actual_size. A span past the array end
	 * is copied in two parts: with max_size 100, tail 90 and 20 bytes, it copies 10 from 90..99
	 * and 10 from 0, leaving tail at 10.
	 */
	public void readCyclic(byte[] voiceData, int sizeInBytes) {
		if ((tail + sizeInBytes) > max_size) { // tail + size > max_size
			int size0 = max_size - tail;
			System.arraycopy(data, tail, voiceData, 0, size0);
			System.arraycopy(data, 0, voiceData, size0, sizeInBytes - size0);
		} else { // tail + size <= max_size
			System.arraycopy(data, tail, voiceData, 0, sizeInBytes);
		}
		tail = (tail + sizeInBytes) % max_size;
		actual_size -= sizeInBytes;
		m_nTotalReadSize += sizeInBytes;
	}

	/**
	 * Caller must leave room, with sizeInBytes no more than max_size - actual_size, which write
	 * ensures before calling; wrapping works as in readCyclic.
	 */
	public void writeCyclic(byte[] voiceData, int sizeInBytes) {
		if ((head + sizeInBytes) > max_size) { // head + size > max_size
			int size0 = max_size - head;
			System.arraycopy(voiceData, 0, data, head, size0);
			System.arraycopy(voiceData, size0, data, 0, sizeInBytes - size0);
		} else { // head + size <= max_size
			System.arraycopy(voiceData, 0, data, head, sizeInBytes);
		}
		head = (head + sizeInBytes) % max_size;
		actual_size += sizeInBytes;
		m_nTotalWriteSize += sizeInBytes;
	}
}
