/*
 * Sends a file to the CAN box in framed chunks, paced by the box's replies. cmd(0) reads the whole
 * file, resets through flush, sets state 0 and posts pollTask, which repeats a fixed frame and the
 * length-and-checksum handshake every other tick. onReceive extracts 46-marked frames with a valid
 * inverted-sum checksum and passes them to handleFrame. The command byte of a -31 frame then
 * selects a progress event, the final acknowledgement, a resend of lastFrame or the next chunk
 * through sendNextChunk. chunkOffset is the only transfer position, so each acknowledgement moves
 * the upload forward by exactly one chunk.
 */
package module.canbus.up;

import android.util.Log;

import module.canbus.DataCanbus;

import module.canbus.analysis.DataAnalysis;

import util.IReceiver;
import util.Utils;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Sends a file to the device in 64-byte chunks over ProtocolState.codec. It first sends a
 * handshake with the length and checksum, then one chunk per acknowledgement, and parses the
 * replies in onBytes.
 */
public class UP_XP extends CanUpBase implements IReceiver
{
	final boolean active = false;

	/**
	 * A linear buffer: after every call the unread bytes are moved to index 0 rather than wrapped.
	 */
	final byte[] ringBuffer = new byte[1024];
	/**
	 * Number of valid bytes held in ringBuffer.
	 */
	int writePos = 0;
	int readPos = 0;
	int pendingEnd = 0;
	/**
	 * Holds a one-byte frame until the first chunk replaces it.
	 */
	byte[] lastFrame = new byte[]{0};

	/**
	 * -1 is idle, 0 means the handshake is being repeated, and 1 means a reply frame of type -31
	 * or -30 has arrived.
	 */
	int state = -1;
	byte[] fileData;
	int fileLength;
	/**
	 * Number of file bytes already sent. Once it reaches fileLength, sendNextChunk does nothing.
	 */
	int chunkOffset = 0;
	int retryCount = 0;
	byte[] chunkBuffer = new byte[64];
	/**
	 * Starts at 0 and then alternates between 1 and 2, so pollTask acts on its first run and on
	 * every second run after that.
	 */
	int tick = 0;
	Runnable pollTask = new Runnable()
	{
		@Override
		public void run()
		{
			// Acts only on every second tick while the handshake is pending
			if (tick % 2 == 0)
			{
				if (state == 0)
				{
					// On every eighth attempt the host is reset instead of sending, and counting
					// restarts.
					retryCount++;
					if (retryCount == 8)
					{
						retryCount = 0;
						flush();
					}
					else
					{
						// The same fixed frame goes out before each handshake, 100 ms apart; the
						// sleep blocks the thread that runs the tick.
						DataAnalysis.sCanbus.write(46, -32, 13, 1, 0, 0, -106, 0, 65, 66, 67, 68, 18, 52, 86, 120);
						try
						{
							Thread.sleep(100);
						}
						catch (Exception e)
						{
						}
						// The handshake is rebuilt on every attempt, which means the file checksum
						// is computed again each time.
						DataAnalysis.sCanbus.write(Utils.bytes2Ints(buildHandshake()));
					}
				}
				else
				{
					// Leaves the repeat schedule once a reply has moved state off 0.
					HandlerCanUp.remove1STick(this);
				}
			}

			tick++;
			if (tick > 2)
			{
				tick = 1;
			}

		}
	};

	@Override
	public void out()
	{
		// In later states the task removes itself on its next run.
		if (state == 0)
		{
			HandlerCanUp.remove1STick(pollTask);
		}

		state = -1;
		fileData = null;
		DataCanUp.sOccupiedMcu = 0;
	}

	// Sum of all bytes, big-endian in four bytes
	public byte[] checksum(byte[] data)
	{
		// Sums the bytes as unsigned values and wraps at 32 bits; e.g. bytes 0x01, 0xFF give 256,
		// sent as 0,0,1,0.
		int sum = 0;

		for(int i = 0; i < data.length; ++i)
		{
			sum += data[i] & 255;
		}

		return new byte[]{(byte)(sum >> 24 & 255), (byte)(sum >> 16 & 255), (byte)(sum >> 8 & 255), (byte)(sum & 255)};
	}

	private void flush()
	{
		HandlerCanUp.mcu2CanUpCmd();
	}

	void handleFrame(byte[] data, int offset, int length)
	{
		// data[offset] is the type byte after the 46 marker; the command sits two bytes later,
		// after the length byte.
		switch(data[offset])
		{
			case -31:
				// A reply of type -31 or -30 sets state 1, which ends the handshake repeats; only
				// -31 carries a command.
				state = 1;
				handleCommand(data[offset + 2]);
				break;
			case -30:
				state = 1;
		}

	}

	@Override
	public void cmd(int cmd, int[] iArgs, float[] fArgs, String[] args)
	{
		// Any command other than 0, or a missing path, is ignored.
		if (cmd == 0 && args != null && args.length > 0)
		{
			InputStream in = null;

			try
			{
				try
				{
					in = new FileInputStream(args[0]);
					// fileLength is taken from available() before the read. The array is not
					// padded, so the last chunk may be short.
					fileData = new byte[fileLength = in.available()];
					in.read(fileData);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					// A read failure reports (2, 4) and leaves state and the busy flag unchanged.
					HandlerCanUp.update(2, 4);

					return;
				}
			}
			finally
			{
				if (in != null)
				{
					try
					{
						in.close();
					}
					catch (Exception closeError)
					{
						closeError.printStackTrace();
					}
				}
			}

			// state must be 0 before the task is posted, or its first run would remove it.
			DataCanUp.sOccupiedMcu = 1;
			flush();
			chunkOffset = 0;
			state = 0;
			retryCount = 0;
			HandlerCanUp.add1STick(pollTask);
		}
	}

	@Override
	public void in()
	{
	}

	// Announces the file length and its checksum
	byte[] buildHandshake()
	{
		byte[] header = new byte[12];
		header[0] = 46;
		header[1] = -32;
		// Byte 2 counts the bytes after it: one command byte plus 4 length and 4 checksum bytes
		// gives 9.
		header[2] = 9;
		// Command 2 marks the handshake; chunks use 3, and 4 for the last one.
		header[3] = 2;
		// The length goes out big-endian; e.g. 1000 bytes gives 0,0,3,-24.
		header[4] = (byte)(fileLength >> 24 & 255);
		header[5] = (byte)(fileLength >> 16 & 255);
		header[6] = (byte)(fileLength >> 8 & 255);
		header[7] = (byte)(fileLength & 255);

		for(int i = 0; i < 4; ++i)
		{
			// checksum(fileData) is called once for each byte copied, which makes four passes over
			// the file per handshake.
			header[i + 8] = checksum(fileData)[i];
		}

		return header;
	}

	private void sendNextChunk()
	{
		// Once the whole file has been sent, further acknowledgements do nothing.
		if (fileLength - chunkOffset > 0)
		{
			int i;
			byte[] frame;
			// Exactly 64 remaining bytes go out as the last chunk (command 4), not as a full one.
			// E.g. 130 bytes send two 64-byte chunks, then a 2-byte last chunk with length byte 3.
			if (fileLength - chunkOffset > 64)
			{
				for(i = 0; i < chunkBuffer.length; ++i)
				{
					chunkBuffer[i] = fileData[chunkOffset + i];
				}

				chunkOffset += chunkBuffer.length;
				frame = new byte[68];
				frame[0] = 46;
				frame[1] = -32;
				// 65 is one command byte plus 64 data bytes.
				frame[2] = 65;
				frame[3] = 3;

				for(i = 0; i < chunkBuffer.length; ++i)
				{
					frame[i + 4] = chunkBuffer[i];
				}
			}
			else
			{
				// Last chunk
				frame = new byte[fileLength - chunkOffset + 4];
				frame[0] = 46;
				frame[1] = -32;
				// The length byte is the number of remaining bytes plus the command byte.
				frame[2] = (byte)(fileLength - chunkOffset + 1);
				frame[3] = 4;

				for(i = 0; i < fileLength - chunkOffset; ++i)
				{
					frame[i + 4] = fileData[chunkOffset + i];
				}

				chunkOffset = fileLength;
			}

			// Kept so command 12 can send the same frame again.
			lastFrame = frame;
			DataAnalysis.sCanbus.write(Utils.bytes2Ints(frame));
			HandlerCanUp.update(2, 2);
			// Progress is reported as bytes sent and total bytes, not as a percentage.
			HandlerCanUp.update(0, chunkOffset);
			HandlerCanUp.update(1, fileLength);
		}

	}

	private void handleCommand(byte cmd)
	{
		switch(cmd)
		{
			case 0:
				// Command 0 reports (2, 1) and command 2 reports (2, 6).
				HandlerCanUp.update(2, 1);
				break;
			case 2:
				HandlerCanUp.update(2, 6);
				break;
			case 10:
				// 224 is the unsigned form of the -32 byte used in the other frames.
				DataAnalysis.sCanbus.write(46, 224, 1, 10);
				// After echoing command 10 back, the upload is reported as finished.
				HandlerCanUp.update(2, 3);
				break;
			case 12:
				// The resend is skipped for one sCanbusId value, but event (2, 7) is reported in
				// every case.
				if (DataCanbus.sCanbusId != 8716727)
				{
					DataAnalysis.sCanbus.write(Utils.bytes2Ints(lastFrame));
				}

				HandlerCanUp.update(2, 7);
				break;
			// Each acknowledgement releases the next chunk after 100 ms; this blocks the thread
			// that delivered the bytes.
			case -127:
				try
				{
					Thread.sleep(100);
				}
				catch (Exception e)
				{
					Log.d("CAN", "sleep exception");
				}

				sendNextChunk();
		}

	}

	// Frames start with 46, byte 2 holds the payload length and the last byte is the inverted sum
	@Override
	public void onReceive(byte[] data)
	{
		if (data != null && data.length > 0)
		{
			// Data that would not fit drops everything buffered, including a partial frame.
			if (writePos + data.length > 1024)
			{
				writePos = 0;
				readPos = 0;
				pendingEnd = 0;
			}

			System.arraycopy(data, 0, ringBuffer, writePos, data.length);
			writePos += data.length;
			// Here pendingEnd is the checksum index of a partial frame that compaction moved to
			// index 0.
			if (pendingEnd != 0)
			{
				if (pendingEnd >= writePos)
				{
					return;
				}

				// The checksum covers the type, length and payload, not the 46 marker.
				byte checksum = ringBuffer[1];

				int end;
				for(end = 2; end < pendingEnd; ++end)
				{
					checksum += ringBuffer[end];
				}

				if ((byte)(~checksum) == ringBuffer[pendingEnd])
				{
					// Only the type, length and payload are passed on, starting at index 1.
					handleFrame(ringBuffer, 1, pendingEnd - 1);
					readPos = pendingEnd + 1;
				}
				else
				{
					// On a bad checksum, scanning restarts from the byte after the stale marker.
					readPos = 1;
				}

				pendingEnd = 0;
			}

			// Stops two bytes short so that readPos + 2, the length byte, is always in the buffer.
			for(int limit = writePos - 2; readPos < limit; ++readPos)
			{
				if (ringBuffer[readPos] == 46)
				{
					// Index of the checksum byte after marker, type, length and payload; e.g.
					// length 1 at readPos 0 puts it at 4.
					pendingEnd = (ringBuffer[readPos + 2] & 255) + 3 + readPos;
					if (pendingEnd >= writePos)
					{
						// Incomplete frame: keep its length for the next call
						pendingEnd -= readPos;
						break;
					}

					byte checksum = ringBuffer[readPos + 1];

					int end;
					for(end = readPos + 2; end < pendingEnd; ++end)
					{
						checksum += ringBuffer[end];
					}

					if ((byte)(~checksum) == ringBuffer[pendingEnd])
					{
						handleFrame(ringBuffer, readPos + 1, pendingEnd - readPos - 1);
						readPos = pendingEnd;
					}
					else
					{
						++readPos;
					}

					pendingEnd = 0;
				}
			}

			// Shifts unread bytes to the front, so writePos only grows by unconsumed data.
			if (readPos != 0)
			{
				writePos -= readPos;
				if (writePos != 0)
				{
					System.arraycopy(ringBuffer, readPos, ringBuffer, 0, writePos);
				}

				readPos = 0;
			}

		}
	}
}
