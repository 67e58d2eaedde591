/*
 * Replaces the global video device in DeviceHolder according to a numeric type code. It also gives
 * shortcuts for adding tasks to and removing them from the shared 100 ms and 500 ms tick timers.
 * setDeviceType stops the old device and builds the new one. It starts the new device only when
 * the configured module is not a Chip.
 */
package app.lorbetec;

import app.control2.ModeHandler;
import app.control2.ModelConfig;

import app.util.TickTimer;

import chip.Chip;

public class DeviceSwitcher {
	
	public static void postTo100MsTimer(Runnable task) {
		TickTimer.tick100Ms.addTask(task);
	}
	public static void postTo500MsTimer(Runnable task) {
		TickTimer.tick500Ms.addTask(task);
	}
	public static void removeFrom100MsTimer(Runnable task) {
		TickTimer.tick100Ms.removeTask(task);
	}
	public static void removeFrom500MsTimer(Runnable task) {
		TickTimer.tick500Ms.removeTask(task);
	}
	
	
	public static synchronized void setDeviceType(int type) {
		// Repeating the current type does nothing, so the running device is neither stopped nor
		// rebuilt. Because type starts at 0, setDeviceType(0) has no effect until another type has
		// been set.
		if (DeviceHolder.type == type) {
			return;
		}
		ModeHandler mod = ModelConfig.moduleImpl;
		// Chip mode means the configured module is a Chip. Several types then build their device
		// from its I2C path, maximum temperature and image handler.
		boolean chipMode = mod != null && mod instanceof Chip;
		
		// The old device is stopped before anything changes, even when the chosen case leaves the
		// same instance in place.
		DeviceHolder.current.stop();
		DeviceHolder.type = type;
		switch (type) {
		case 1:
			DeviceHolder.current = new I2cRegisterDriver();
			break;
		case 2:
			// Type 2 keeps the instance already held, which was just stopped.
			break;
		case 3:
			DeviceHolder.current = new ThreadedDevice();
			break;
		case 4:
			DeviceHolder.current = new VideoModeDriver();
			break;
		case 5:
			if(chipMode) {
				Chip chip = (Chip) ModelConfig.moduleImpl;
				DeviceHolder.current = new KeyProgrammer(chip.imageHandler);
			}
			else
			    DeviceHolder.current = new VideoIcController();
			break;
		case 6:
			DeviceHolder.current = new I2cVideoController();
			break;
		case 7:
			DeviceHolder.current = new Pr2000Chip();
			break;
		case 8:
			if(chipMode) {
				Chip chip = (Chip) ModelConfig.moduleImpl;
				DeviceHolder.current = new V2850VideoDriver(chip.getI2cPath(), chip.getMaxTemp(), chip.imageHandler);
			}
			else
			    DeviceHolder.current = new Chip2850Controller();
			break;
		// Types 9 to 13 build a device only in chip mode; otherwise the previous, stopped instance
		// stays current.
		case 9:
			if(chipMode) {
				Chip chip = (Chip) ModelConfig.moduleImpl;
				DeviceHolder.current = new KeyProgrammer(chip.getI2cPath(), chip.getMaxTemp(), chip.imageHandler);
			}
			break;
		
		case 10:
			if(chipMode) {
				Chip chip = (Chip) ModelConfig.moduleImpl;
				DeviceHolder.current = new Chip2854Decoder(chip.getI2cPath(), chip.getMaxTemp(), chip.imageHandler);
			}	
			break;
			
		case 11:
			if(chipMode) {
				Chip chip = (Chip) ModelConfig.moduleImpl;
				// This type uses a fixed bus path and address rather than values from the chip.
				DeviceHolder.current = new VideoIc2854("/dev/i2c-5", 0xbc, chip.imageHandler);
			}
			break;
			
		case 12:
			if(chipMode) {
				Chip chip = (Chip) ModelConfig.moduleImpl;
				DeviceHolder.current = new CanDriver(chip.getI2cPath(), chip.getMaxTemp(), chip.imageHandler);
			}	
			break;
				
		case 13:
			if(chipMode) {
				Chip chip = (Chip) ModelConfig.moduleImpl;
				DeviceHolder.current = new Tp2860Decoder(chip.getI2cPath(), chip.getMaxTemp(), chip.imageHandler);
			}
			break;
		default:
			DeviceHolder.current = new VideoChipBase();
			break;
		}
		// In chip mode the new device is not started here.
		if(!chipMode)
		    DeviceHolder.current.start();
	}
	
	

	
}
