/*
 * Static helpers that build frames for the MCU, the disc player, the TV box and the bluetooth
 * modules, and write them to the ports held in DataDev. The setup methods open a port at its baud
 * rate. Most of them then record the port in DataDev.pendingTasks and hand it, with a reader, to
 * its SerialThread through read(). They also tell the matching handler which module is present, so
 * later writes through these helpers reach the device that was set up.
 */
package dev;

import chip.Chip;
import chip.DataChip;
import module.amp.HandlerAmp;
import module.bt.HandlerBt;
import module.canbus.analysis.DataAnalysis;
import module.dvd.HandlerDvd;
import module.obd.HandlerObd;
import module.tpms.HandlerTpms;
import module.tv.HandlerTv;
import protocol.BtFrameParser;
import protocol.FrameParser;
import protocol.PacketParser;
import util.ByteSink;
import util.IReceiver;
import util.SerialThread;

/**
 * The link to the MCU and the other serial and I2C devices.
 * <p>
 * MCU frame, as packFrameMcu builds it and ReceiverStm8Style reads it back:
 * 0x88 0x55, payload length (2 bytes, high first), payload, then one checksum byte, the XOR of
 * the two length bytes and the payload. The first payload byte is the command group, e.g. 0x01
 * (module.main), 0xE3 (canbus), 0xE4 (dvd), 0xE9 (bytes for the canbus box), 0xEA (upgrade).
 * For example writeMcu(0x01, 0x00, 0x34) sends 88 55 00 03 01 00 34 36.
 */
public class ToolkitDev {
	/**
	 * The MCU's port; chip.Chip.mcuSerial names the same node.
	 */
	public static final String MCU_PATH = "/dev/ttyS1";

	/**
	 * Each value is cut to its low byte. Null or empty input gives null.
	 */
	public static byte[] packFrameMcu(int... values) {
		// Returning null rather than an empty frame lets callers skip the write with a single
		// check.
		if (values == null || values.length == 0) {
			return null;
		}
		int len = values.length;
		byte[] frame = new byte[len + 5];
		frame[0] = (byte) 0x88;
		frame[1] = 0x55;
		// The length takes two bytes, high first. For example, 300 values give 0x01 0x2C, and a
		// count above 0xFFFF keeps only its low 16 bits.
		frame[2] = (byte) (len >> 8);
		frame[3] = (byte) len;
		// The checksum starts from both length bytes, matching ReceiverStm8Style, which XORs from
		// index 2 up to the checksum.
		byte sum = (byte) (frame[2] ^ frame[3]);
		for (int i = 0; i < len; i++) {
			// Each value is cut to a byte before it joins the XOR, so 0x134 is sent and checked as
			// 0x34.
			frame[i + 4] = (byte) values[i];
			sum ^= frame[i + 4];
		}
		frame[len + 4] = sum;
		return frame;
	}

	/**
	 * Only the low byte of the first value is tested, so 0x1E3 also goes to the canbus parser.
	 * Null or empty values reach packFrameMcu, which returns null, so nothing is written.
	 */
	public static void writeMcu(int... values) {
		// A canbus frame (group 0xE3) goes through the car's frame parser, which frames it for the
		// CAN box: to the box's own port when it has one, else to the MCU (AnalysisBase.realWrite).
		if (values != null && values.length > 0 && (values[0] & 0xFF) == 0xE3) {
			DataAnalysis.sCanbus.write(values);
			return;
		}
		byte[] frame = packFrameMcu(values);
		if (frame != null) {
			DataDev.SERIAL_MCU.write(frame);
		}
	}

	/**
	 * Bytes go to the canbus box's own port as they are, without the MCU frame.
	 */
	public static void writeCanbusDirect(byte... data) {
		DataDev.SERIAL_CANBUS.write(data);
	}

	/**
	 * One register of the 3702 sound chip on I2C. Gives the I2C result, negative on failure.
	 */
	public static int write3702(int reg, int value) {
		// The slave address comes from DataDev.sSlaveAddr3702, so selectI2cPort and that address
		// must be set before any register write can reach the chip.
		return DataDev.I2C_BD3702.write(DataDev.sSlaveAddr3702, reg, value);
	}

	/**
	 * Every frame goes to its port as it is written (ByteSink.write hands it to the device at once),
	 * so when ToolkitPlatform.setWakeLock flushes the link nothing is left waiting.
	 */
	public static void flush() {
	}

	/**
	 * Opens the sound IC's I2C bus on the chip's audio path, as CustomerBase.loadAudio does before
	 * it picks a sound IC; the IC's registers are then written through DataDev.I2C_BD3702.
	 */
	public static void selectI2cPort() {
		if (DataChip.sChip instanceof Chip) { // only chip.Chip names an audio path; no other handler shows one
			DataDev.I2C_BD3702.open(((Chip) DataChip.sChip).getAudioDevPath(null));
		}
	}

	/**
	 * Command and value to the disc player's port in the frame that app.dvd.TvController's
	 * sendCoordinates writes: 0xFF 0x55, the command, the value, then the byte that brings the sum
	 * of the whole frame to zero. For example (2, 90) sends FF 55 02 5A 4F.
	 */
	public static void sendI2cCommand(int cmd, int value) {
		DataDev.SERIAL_DVD.write(new byte[]{-1, 85, (byte) cmd, (byte) value, (byte) (171 - cmd - value)});
	}

	/**
	 * The DTM television box on path; HandlerTv.moduleId(2) picks CmdTvDTM, which sends it one
	 * byte per command (sendSimpleCommand).
	 */
	public static void setupTvDevice(String path) {
		DataDev.SERIAL_TV.open(path);
		HandlerTv.moduleId(2);
	}

	public static void sendSimpleCommand(int value) {
		DataDev.SERIAL_TV.write(new byte[]{(byte) value});
	}

	/**
	 * 8288 frame: 0xFF 0x55, payload length (2 bytes, high first), payload, then the inverted byte
	 * sum of the payload, as module.sound.C8288 builds it and protocol.FrameParser reads it.
	 */
	public static void write8288(int... values) {
		// Null writes nothing. An empty array still sends FF 55 00 00 FF, since ~0 has every bit
		// set.
		if (values == null) {
			return;
		}
		int len = values.length;
		byte[] frame = new byte[len + 5];
		frame[0] = (byte) 0xFF;
		frame[1] = 0x55;
		frame[2] = (byte) (len >> 8);
		frame[3] = (byte) len;
		// The raw int values are summed and only the low byte of the inverted sum is sent. For
		// example, values 1 and 2 give ~3, which is 0xFC, so the frame is FF 55 00 02 01 02 FC.
		int sum = 0;
		for (int i = 0; i < len; i++) {
			frame[i + 4] = (byte) values[i];
			sum += values[i];
		}
		frame[len + 4] = (byte) ~sum;
		DataDev.SERIAL_DVD.write(frame);
	}

	/**
	 * Bluetooth command "AT-" + values as characters + CR LF, as the RDA module takes it.
	 */
	public static void sendBtAtDashCommand(int... values) {
		sendBtAt('-', values);
	}

	/**
	 * Bluetooth command "AT#" + values as characters + CR LF, as the IVT module takes it.
	 */
	public static void sendBtAtHashCommand(int... values) {
		sendBtAt('#', values);
	}

	private static void sendBtAt(char mark, int... values) {
		// Three leading bytes, one byte per value, then CR LF. For example, '#' with 0x43 and 0x41
		// builds "AT#CA\r\n".
		byte[] data = new byte[values.length + 5];
		data[0] = 'A';
		data[1] = 'T';
		data[2] = (byte) mark;
		for (int i = 0; i < values.length; i++) {
			data[i + 3] = (byte) values[i];
		}
		data[data.length - 2] = '\r';
		data[data.length - 1] = '\n';
		DataDev.SERIAL_BT.write(data);
	}

	/**
	 * Records who reads path, so that HandlerDev.lockDevSerial can take the port over and give it
	 * back.
	 */
	public static void devSerialInfoHardcode(String path, SerialThread thread, ByteSink serial, IReceiver receiver, int baudrate) {
		// Called by read only after the port has been opened and set up, so the record always
		// describes an open port with its reader and baud rate.
		DataDev.pendingTasks.put(path, new DevSerialInfo(thread, serial, receiver, baudrate));
	}

	private static void open(ByteSink serial, String path, int baudrate) {
		serial.open(path);
		serial.setup(baudrate);
	}

	private static void read(String path, SerialThread thread, ByteSink serial, IReceiver receiver, int baudrate) {
		// The port is opened and set to its baud rate before the thread gets it, so the reader is
		// never handed a closed port.
		open(serial, path, baudrate);
		devSerialInfoHardcode(path, thread, serial, receiver, baudrate);
		thread.set(serial, receiver);
	}

	/**
	 * Opens the MCU port; ReceiverMcu reads it.
	 */
	public static void setupMcuDevice(int baudrate) {
		DataDev.SERIAL_THREAD_MCU.setName("MCU-Reader");
		// The assignment inside the call stores the new ReceiverMcu in DataDev.sReceiverMcu before
		// the thread gets it. Other code can then reach the same instance, for example to call
		// setUpReceiver.
		read(MCU_PATH, DataDev.SERIAL_THREAD_MCU, DataDev.SERIAL_MCU, DataDev.sReceiverMcu = new ReceiverMcu(), baudrate);
	}

	/**
	 * The canbus box on its own port, read on the OBD thread (CustomerBase keeps the same pair to
	 * give the port back).
	 */
	public static void setupDevCanbus(String path, int baudrate, IReceiver receiver) {
		// The receiver comes from the caller, so the same OBD thread and canbus port can carry
		// whichever parser the car profile needs.
		read(path, DataDev.SERIAL_THREAD_OBD, DataDev.SERIAL_CANBUS, receiver, baudrate);
	}

	/**
	 * The SPHE8288 disc player on path; FrameParser reads its frames.
	 */
	public static void setupDevDvd8288(String path) {
		read(path, DataDev.SERIAL_THREAD_DVD, DataDev.SERIAL_DVD, new FrameParser(), 115200);
		HandlerDvd.moduleId(1);
	}

	/**
	 * The SPHE8202 disc loader on path; PacketParser reads its frames.
	 */
	public static void setupDevDvd8202(String path) {
		read(path, DataDev.SERIAL_THREAD_DVD, DataDev.SERIAL_DVD, new PacketParser(), 115200);
		HandlerDvd.moduleId(2);
	}

	/**
	 * The IVT bluetooth module on path; BtFrameParser reads its lines.
	 */
	public static void setupDevIvtBt(String path) {
		DataDev.SERIAL_THREAD_BT.setName("IVT-Reader");
		read(path, DataDev.SERIAL_THREAD_BT, DataDev.SERIAL_BT, new BtFrameParser(), 115200);
		HandlerBt.moduleId(5);
	}

	/**
	 * The RDA bluetooth module, the default one (CustomerBase.loadBluetoothDevice opens it on
	 * /dev/BT_serial at 9600 baud); ReceiverBt reads its lines.
	 */
	public static void setupDevBt() {
		DataDev.SERIAL_THREAD_BT.setName("RDA-Reader");
		read("/dev/BT_serial", DataDev.SERIAL_THREAD_BT, DataDev.SERIAL_BT, new ReceiverBt(), 9600);
		HandlerBt.moduleId(1);
	}

	/**
	 * The amplifier on path; moduleId picks the amplifier, which binds its reader (HandlerAmp).
	 */
	public static void setupDevAmp(String path, int baudrate, int moduleId) {
		// Unlike read, this only opens the port. It does not record anything in
		// DataDev.pendingTasks or attach a reader here, and the same holds for setupTpmsDevice and
		// setupObdDevice.
		open(DataDev.SERIAL_AMP, path, baudrate);
		HandlerAmp.moduleId(moduleId);
	}

	/**
	 * The tyre-pressure box on path; id picks the box, which binds its reader (HandlerTpms).
	 */
	public static void setupTpmsDevice(String path, int baudrate, int id) {
		open(DataDev.SERIAL_TPMS, path, baudrate);
		HandlerTpms.tpmsId(id);
	}

	/**
	 * The OBD box on path; id picks the box, which binds its reader (HandlerObd).
	 */
	public static void setupObdDevice(String path, int baudrate, int id) {
		open(DataDev.SERIAL_OBD, path, baudrate);
		HandlerObd.obdId(id);
	}
}
