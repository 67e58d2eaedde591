package module.canbus.analysis;

import module.canbus.DataCanbus;
import module.dvd.DataDvd;
import module.main.DataMain;
import module.radio.DataRadio;

import util.JumpPage;
import util.Utils;

// Static helpers that fill a canbus source-id buffer according to the current application,
// DVD device type and radio band.
public class Type1Xp1Data {
	/**
	 * Writes only index 2, as does every method here apart from indexes 3 and 4; indexes 0 and 1
	 * are left to the caller. A null buffer or one shorter than 3 is left untouched.
	 */
	private static void CarDisSourceId3(int[] CarBuffer1) {
		if (CarBuffer1 == null || CarBuffer1.length < 3) {
			return;
		} else {
			// Cleared first, so app ids 0 and 3, unlisted apps and a DVD device type outside 1..3
			// all send 0.
			CarBuffer1[2] = 0;
			switch (DataMain.sAppId) {
			case 0:
			case 3:
				break;
			case 1:
				CarBuffer1[2] = 1;
				break;
			case 2:
				CarBuffer1[2] = 9;
				break;
			case 4:
				if (DataDvd.sDeviceType == 1) {
					CarBuffer1[2] = 2;
				} else if (DataDvd.sDeviceType == 2) {
					CarBuffer1[2] = 3;
				} else if (DataDvd.sDeviceType == 3) {
					CarBuffer1[2] = 4;
				}
				break;
			case 5:
				CarBuffer1[2] = 7;
				break;
			case 6:
				CarBuffer1[2] = 10;
				break;
			case 7:
				CarBuffer1[2] = 5;
				break;
			case 8:
			case 10:
				CarBuffer1[2] = 2;
				break;
			default:
				CarBuffer1[2] = 0;
				break;
			}
		}
	}

	/**
	 * Requires length 4 although only index 2 is written. Nothing is reset, so a DVD device type
	 * outside 1..3 leaves index 2 as the caller set it. Every listed app except 1, 4 and 7 sends
	 * 7.
	 */
	private static void CarDisSourceId4(int[] CarBuffer1) {
		if (CarBuffer1 == null || CarBuffer1.length < 4) {
			return;
		} else {
			switch (DataMain.sAppId) {
			case 1:
				CarBuffer1[2] = 1;
				break;
			case 2:
				CarBuffer1[2] = 7;
				break;
			case 3:
				CarBuffer1[2] = 7;
				break;
			case 4:
				if (DataDvd.sDeviceType == 1) {
					CarBuffer1[2] = 16;
				} else if (DataDvd.sDeviceType == 2) {
					CarBuffer1[2] = 16;
				} else if (DataDvd.sDeviceType == 3) {
					CarBuffer1[2] = 16;
				}
				break;
			case 5:
				CarBuffer1[2] = 7;
				break;
			case 6:
				CarBuffer1[2] = 7;
				break;
			case 7:
				CarBuffer1[2] = 16;
				break;
			case 8:
			case 10:
				CarBuffer1[2] = 7;
				break;
			default:
				CarBuffer1[2] = 7;
				break;
			}
		}
	}

	/**
	 * Index 3 pairs with the source in index 2. Most sources use 48, app ids 3 and 8 use 255, and
	 * radio uses 1. For app 4 with an unknown device type, both bytes keep their earlier values.
	 */
	private static void CarDisSourceId5(int[] CarBuffer1) {
		if (CarBuffer1 == null || CarBuffer1.length < 4) {
			return;
		} else {
			switch (DataMain.sAppId) {
			case 1:
				CarBuffer1[2] = 1;
				CarBuffer1[3] = 1;
				break;
			case 2:
				CarBuffer1[2] = 5;
				CarBuffer1[3] = 48;
				break;
			case 3:
				CarBuffer1[2] = 5;
				CarBuffer1[3] = 255;
				break;
			case 4:
				if (DataDvd.sDeviceType == 1) {
					CarBuffer1[2] = 2;
					CarBuffer1[3] = 48;
				} else if (DataDvd.sDeviceType == 2) {
					CarBuffer1[2] = 8;
					CarBuffer1[3] = 48;
				} else if (DataDvd.sDeviceType == 3) {
					CarBuffer1[2] = 9;
					CarBuffer1[3] = 48;
				}
				break;
			case 5:
				CarBuffer1[2] = 7;
				CarBuffer1[3] = 48;
				break;
			case 6:
				CarBuffer1[2] = 3;
				CarBuffer1[3] = 48;
				break;
			case 7:
				CarBuffer1[2] = 6;
				CarBuffer1[3] = 48;
				break;
			case 8:
				CarBuffer1[2] = 9;
				CarBuffer1[3] = 255;
				break;
			case 10:
				CarBuffer1[2] = 9;
				CarBuffer1[3] = 48;
				break;
			default:
				CarBuffer1[2] = 192;
				CarBuffer1[3] = 48;
				break;
			}
		}
	}

	/**
	 * Needs length 5 because the radio branch writes index 4. Other apps touch only index 2 and
	 * leave indexes 3 and 4 as they were. temp stays 0 for an unlisted band.
	 */
	public static void CarDisSourceId6(int[] CarBuffer1) {
		if (CarBuffer1 == null || CarBuffer1.length < 5) {
			return;
		} else {
			int temp = 0;
			switch (DataMain.sAppId) {
			case 1:
				CarBuffer1[2] = 1;
				int value = DataRadio.sChannel;
				switch (DataRadio.sBand) {
				case 0:
					temp = 3;
					break;

				case 1:
					temp = 4;
					break;

				case 65536:
					temp = 0;
					// For bands 65536..65538 a channel of 0x10000 or more carries the band offset,
					// which is removed before the slot is taken. Bands 0 and 1 use the channel as
					// is.
					if (value >= 0x10000) {
						value = value - 0x10000;
					}
					break;

				case 65537:
					temp = 1;
					if (value >= 0x10000) {
						value = value - 0x10000;
					}
					break;

				case 65538:
					temp = 2;
					if (value >= 0x10000) {
						value = value - 0x10000;
					}
					break;

				default:
					break;
				}
				// preset slot (1..6) in bits 3-5, band index in bits 0-2
				if (value % 6 == 0 && value != 0) {
					// Nonzero multiples of 6 map to slot 6 rather than 0, so channel 12 gives slot
					// 6; only channel 0 gives slot 0.
					CarBuffer1[4] = 6;
				} else {
					CarBuffer1[4] = value % 6;
				}
				// Example: channel 7 on band 65537 gives slot 1, so 1 << 3 = 8, OR temp 1 = 9;
				// slot 6 gives 0x30. The 0x38 mask keeps the result inside bits 3-5 even when
				// value is negative.
				CarBuffer1[4] = (CarBuffer1[4] << 3) & 0x38;
				CarBuffer1[4] = CarBuffer1[4] | temp;
				break;
			case 2:
				CarBuffer1[2] = 5;
				break;
			case 3:
				CarBuffer1[2] = 10;
				break;
			case 4:
				if (DataDvd.sDeviceType == 1) {
					CarBuffer1[2] = 2;
				} else if (DataDvd.sDeviceType == 2) {
					CarBuffer1[2] = 9;
				} else if (DataDvd.sDeviceType == 3) {
					CarBuffer1[2] = 8;
				}
				break;
			case 5:
				CarBuffer1[2] = 7;
				break;
			case 6:
				CarBuffer1[2] = 3;
				break;
			case 7:
				CarBuffer1[2] = 6;
				break;
			case 8:
			case 10:
				CarBuffer1[2] = 8;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Radio sets index 3 from the band: 3 for bands 0 and 1, 1 for 65536, and 2 for 65537 and
	 * 65538. An unlisted band leaves index 3 unchanged, as do apps other than 1 to 3.
	 */
	public static void CarDisSourceId7(int[] CarBuffer1) {
		if (CarBuffer1 == null || CarBuffer1.length < 4) {
			return;
		} else {
			switch (DataMain.sAppId) {
			case 1:
				CarBuffer1[2] = 1;
				switch (DataRadio.sBand) {
				case 0:
				case 1:
					CarBuffer1[3] = 3;
					break;

				case 65536:
					CarBuffer1[3] = 1;
					break;

				case 65537:
					CarBuffer1[3] = 2;
					break;

				case 65538:
					CarBuffer1[3] = 2;
					break;

				default:
					break;
				}
				break;
			case 2:
				CarBuffer1[2] = 9;
				CarBuffer1[3] = 1;
				break;

			case 3:
				CarBuffer1[2] = 9;
				CarBuffer1[3] = 50;
				break;

			case 4:
				// Preset to 8 so every DVD device type other than 1 sends 8.
				CarBuffer1[2] = 8;
				if (DataDvd.sDeviceType == 1) {
					CarBuffer1[2] = 2;
				}
				break;
			case 5:
				CarBuffer1[2] = 7;
				break;
			case 6:
				CarBuffer1[2] = 3;
				break;
			case 7:
				CarBuffer1[2] = 6;
				break;
			case 8:
			case 10:
				CarBuffer1[2] = 8;
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Radio maps bands 0 and 1 to 2 and bands 65536..65538 to 1. An unlisted band, or app 4 with a
	 * device type outside 1..3, leaves index 2 unchanged.
	 */
	public static void CarDisSourceId8(int[] CarBuffer1) {
		if (CarBuffer1 == null || CarBuffer1.length < 3) {
			return;
		} else {
			switch (DataMain.sAppId) {
			case 0:
				CarBuffer1[2] = 15;
				break;
			case 1:
				switch (DataRadio.sBand) {
				case 0:
				case 1:
					CarBuffer1[2] = 2;
					break;

				case 65536:
					CarBuffer1[2] = 1;
					break;

				case 65537:
					CarBuffer1[2] = 1;
					break;

				case 65538:
					CarBuffer1[2] = 1;
					break;

				default:
					break;
				}
				break;
			case 2:
				CarBuffer1[2] = 10;
				break;

			case 3:
				CarBuffer1[2] = 10;
				break;

			case 4:
				if (DataDvd.sDeviceType == 1) {
					CarBuffer1[2] = 6;
				} else if (DataDvd.sDeviceType == 2) {
					CarBuffer1[2] = 3;
				} else if (DataDvd.sDeviceType == 3) {
					CarBuffer1[2] = 4;
				}
				break;
			case 5:
				CarBuffer1[2] = 9;
				break;
			case 6:
				CarBuffer1[2] = 11;
				break;
			case 7:
				CarBuffer1[2] = 5;
				break;
			case 8:
			case 10:
				CarBuffer1[2] = 4;
				break;

			default:
				CarBuffer1[2] = 15;
				break;
			}
		}
	}

	/**
	 * Same as CarDisSourceId8 except for these apps: app 0 sends 0, apps 8 and 10 send 7, app 12
	 * sends 10 and app 13 sends 4. Unlisted apps leave index 2 unchanged instead of sending 15.
	 */
	public static void CarDisSourceId9(int[] CarBuffer1) {
		if (CarBuffer1 == null || CarBuffer1.length < 3) {
			return;
		} else {
			switch (DataMain.sAppId) {
			case 0:
				CarBuffer1[2] = 0;
				break;
			case 1:
				switch (DataRadio.sBand) {
				case 0:
				case 1:
					CarBuffer1[2] = 2;
					break;

				case 65536:
					CarBuffer1[2] = 1;
					break;

				case 65537:
					CarBuffer1[2] = 1;
					break;

				case 65538:
					CarBuffer1[2] = 1;
					break;

				default:
					break;
				}
				break;
			case 2:
				CarBuffer1[2] = 10;
				break;

			case 3:
				CarBuffer1[2] = 10;
				break;

			case 4:
				if (DataDvd.sDeviceType == 1) {
					CarBuffer1[2] = 6;
				} else if (DataDvd.sDeviceType == 2) {
					CarBuffer1[2] = 3;
				} else if (DataDvd.sDeviceType == 3) {
					CarBuffer1[2] = 4;
				}
				break;
			case 5:
				CarBuffer1[2] = 9;
				break;
			case 6:
				CarBuffer1[2] = 11;
				break;
			case 7:
				CarBuffer1[2] = 5;
				break;
			case 8:
			case 10:
				CarBuffer1[2] = 7;
				break;
			case 12:
				CarBuffer1[2] = 10;
				break;
			case 13:
				CarBuffer1[2] = 4;
				break;

			default:
				break;
			}
		}
	}

	public static void CarDisSourceId10(int[] CarBuffer1) {
		if (CarBuffer1 == null || CarBuffer1.length < 3) {
			return;
		} else {
			// Cleared first, so unlisted apps, unlisted bands and unknown DVD device types send 0.
			CarBuffer1[2] = 0;
			switch (DataMain.sAppId) {
			case 0:
			case 5:
				CarBuffer1[2] = 7;
				break;
			case 1:
				switch (DataRadio.sBand) {
				case 0:
				case 1:
					CarBuffer1[2] = 2;
					break;

				case 65536:
					CarBuffer1[2] = 1;
					break;

				case 65537:
					CarBuffer1[2] = 1;
					break;

				case 65538:
					CarBuffer1[2] = 1;
					break;

				default:
					break;
				}
				break;
			case 2:
			case 3:
				CarBuffer1[2] = 5;
				break;
			case 4:
				if (DataDvd.sDeviceType == 1) {
					CarBuffer1[2] = 3;
				} else if (DataDvd.sDeviceType == 2) {
					CarBuffer1[2] = 6;
				} else if (DataDvd.sDeviceType == 3) {
					CarBuffer1[2] = 4;
				}
				break;
			case 6:
				CarBuffer1[2] = 7;
				break;
			case 7:
			case 11:
			case 12:
			case 13:
				CarBuffer1[2] = 7;
				break;
			case 8:
			case 10:
				CarBuffer1[2] = 4;
				break;
			default:
				break;
			}
		}
	}

	public static void CarDisSourceId11(int[] CarBuffer1) {
		if (CarBuffer1 == null || CarBuffer1.length < 3) {
			return;
		} else {
			// The baseline is 7, not 0, so app 9, unlisted bands and unknown device types all send
			// 7.
			CarBuffer1[2] = 7;
			switch (DataMain.sAppId) {
			case 0:
			case 7:
			case 11:
			case 12:
				CarBuffer1[2] = 255;
				break;
			case 1:
				switch (DataRadio.sBand) {
				case 0:
				case 1:
					CarBuffer1[2] = 2;
					break;

				case 65536:
					CarBuffer1[2] = 1;
					break;

				case 65537:
					CarBuffer1[2] = 1;
					break;

				case 65538:
					CarBuffer1[2] = 1;
					break;

				default:
					break;
				}
				break;
			case 2:
			case 3:
				CarBuffer1[2] = 5;
				break;
			case 4:
				if (DataDvd.sDeviceType == 1) {
					CarBuffer1[2] = 3;
				} else if (DataDvd.sDeviceType == 2) {
					CarBuffer1[2] = 6;
				} else if (DataDvd.sDeviceType == 3) {
					CarBuffer1[2] = 4;
				}
				break;
			case 5:
				CarBuffer1[2] = 7;
				break;
			case 6:
				CarBuffer1[2] = 255;
				break;
			case 8:
			case 10:
				CarBuffer1[2] = 4;
				break;
			case 13:
				CarBuffer1[2] = 3;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The default pair 12/48 is the same as app 6.
	 */
	private static void CarDisSourceId12(int[] CarBuffer1) {
		if (CarBuffer1 == null || CarBuffer1.length < 4) {
			return;
		} else {
			switch (DataMain.sAppId) {
			case 0:
			case 5:
				CarBuffer1[2] = 7;
				CarBuffer1[3] = 48;
				break;
			case 1:
				CarBuffer1[2] = 1;
				CarBuffer1[3] = 1;
				break;
			case 2:
				CarBuffer1[2] = 5;
				CarBuffer1[3] = 16;
				break;
			case 3:
				CarBuffer1[2] = 5;
				CarBuffer1[3] = 48;
				break;
			case 4:
				if (DataDvd.sDeviceType == 1) {
					CarBuffer1[2] = 2;
					CarBuffer1[3] = 16;
				} else if (DataDvd.sDeviceType == 2) {
					CarBuffer1[2] = 9;
					CarBuffer1[3] = 16;
				} else if (DataDvd.sDeviceType == 3) {
					CarBuffer1[2] = 8;
					CarBuffer1[3] = 16;
				}
				break;
			case 6:
				CarBuffer1[2] = 12;
				CarBuffer1[3] = 48;
				break;
			case 8:
			case 10:
				CarBuffer1[2] = 8;
				CarBuffer1[3] = 16;
				break;
			case 9:
				CarBuffer1[2] = 13;
				CarBuffer1[3] = 34;
				break;
			case 13:
				CarBuffer1[2] = 2;
				CarBuffer1[3] = 33;
				break;
			default:
				CarBuffer1[2] = 12;
				CarBuffer1[3] = 48;
				break;
			}
			// an active carlink projection overrides the source
			if (Utils.getPropForInt("sys.carlink.type", 0) > 0
					&& (JumpPage.isAppTop("com.valdetra.carlink") || DataMain.sAppId == 10 || DataMain.sAppId == 12)) {
				// Runs after the switch, so it replaces both bytes the switch wrote. Only the low
				// 16 bits of the canbus id are compared, so higher bits do not change the choice.
				if ((DataCanbus.sCanbusId & 0xffff) == 439) {
					CarBuffer1[2] = 11;
					CarBuffer1[3] = 16;
				} else {
					CarBuffer1[2] = 15;
					CarBuffer1[3] = 0;
				}
			}
		}
	}

	private static void CarDisSourceId13(int[] CarBuffer1) {
		if (CarBuffer1 == null || CarBuffer1.length < 3) {
			return;
		} else {
			switch (DataMain.sAppId) {
			case 1:
				CarBuffer1[2] = 1;
				break;
			case 2:
				CarBuffer1[2] = 5;
				break;
			case 3:
				CarBuffer1[2] = 10;
				break;
			case 4:
				if (DataDvd.sDeviceType == 1) {
					CarBuffer1[2] = 2;
				} else if (DataDvd.sDeviceType == 2) {
					CarBuffer1[2] = 9;
				} else if (DataDvd.sDeviceType == 3) {
					CarBuffer1[2] = 8;
				}
				break;
			case 5:
				CarBuffer1[2] = 7;
				break;
			case 6:
				CarBuffer1[2] = 3;
				break;
			case 7:
				CarBuffer1[2] = 6;
				break;
			case 8:
			case 10:
				CarBuffer1[2] = 8;
				break;
			default:
				CarBuffer1[2] = 8;
				break;
			}
		}
	}

	/**
	 * Only apps 1, 4, 5, 8 and 10 set a source. Everything else sends 0, including an unknown DVD
	 * device type, because index 2 is cleared first.
	 */
	private static void CarDisSourceId14(int[] CarBuffer1) {
		if (CarBuffer1 == null || CarBuffer1.length < 3) {
			return;
		} else {
			CarBuffer1[2] = 0;
			switch (DataMain.sAppId) {
			case 1:
				CarBuffer1[2] = 1;
				break;
			case 4:
				if (DataDvd.sDeviceType == 1) {
					CarBuffer1[2] = 2;
				} else if (DataDvd.sDeviceType == 2) {
					CarBuffer1[2] = 9;
				} else if (DataDvd.sDeviceType == 3) {
					CarBuffer1[2] = 8;
				}
				break;
			case 5:
				CarBuffer1[2] = 7;
				break;
			case 8:
			case 10:
				CarBuffer1[2] = 8;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The DVD source is 9 whatever the device type.
	 */
	private static void CarDisSourceId15(int[] CarBuffer1) {
		if (CarBuffer1 == null || CarBuffer1.length < 3) {
			return;
		} else {
			switch (DataMain.sAppId) {
			case 1:
				CarBuffer1[2] = 1;
				break;
			case 2:
				CarBuffer1[2] = 5;
				break;
			case 3:
				CarBuffer1[2] = 5;
				break;
			case 4:
				CarBuffer1[2] = 9;
				break;
			case 5:
				CarBuffer1[2] = 7;
				break;
			case 6:
				CarBuffer1[2] = 0;
				break;
			case 7:
				CarBuffer1[2] = 6;
				break;
			case 8:
			case 10:
				CarBuffer1[2] = 8;
				break;
			default:
				CarBuffer1[2] = 0;
				break;
			}
		}
	}

	/**
	 * Cleared first. The DVD branch sends 1 for both device types 1 and 3.
	 */
	private static void CarDisSourceId16(int[] CarBuffer1) {
		if (CarBuffer1 == null || CarBuffer1.length < 3) {
			return;
		} else {
			CarBuffer1[2] = 0;
			switch (DataMain.sAppId) {
			case 0:
			case 2:
			case 3:
			case 8:
			case 10:
				CarBuffer1[2] = 3;
				break;
			case 1:
				CarBuffer1[2] = 5;
				break;
			case 4:
				if (DataDvd.sDeviceType == 1) {
					CarBuffer1[2] = 1;
				} else if (DataDvd.sDeviceType == 2) {
					CarBuffer1[2] = 4;
				} else if (DataDvd.sDeviceType == 3) {
					CarBuffer1[2] = 1;
				}
				break;
			case 5:
				CarBuffer1[2] = 3;
				break;
			case 6:
				CarBuffer1[2] = 3;
				break;
			case 7:
				CarBuffer1[2] = 2;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Unlisted apps zero both bytes. App 4 with a device type outside 1..3 leaves both as they
	 * were.
	 */
	private static void CarDisSourceId17(int[] CarBuffer1) {
		if (CarBuffer1 == null || CarBuffer1.length < 4) {
			return;
		} else {
			switch (DataMain.sAppId) {
			case 1:
				CarBuffer1[2] = 1;
				CarBuffer1[3] = 1;
				break;
			case 2:
			case 3:
				CarBuffer1[2] = 11;
				CarBuffer1[3] = 64;
				break;
			case 4:
				if (DataDvd.sDeviceType == 1) {
					CarBuffer1[2] = 2;
					CarBuffer1[3] = 16;
				} else if (DataDvd.sDeviceType == 2) {
					CarBuffer1[2] = 8;
					CarBuffer1[3] = 17;
				} else if (DataDvd.sDeviceType == 3) {
					CarBuffer1[2] = 9;
					CarBuffer1[3] = 17;
				}
				break;
			case 5:
				CarBuffer1[2] = 7;
				CarBuffer1[3] = 48;
				break;
			case 6:
				CarBuffer1[2] = 3;
				CarBuffer1[3] = 48;
				break;
			case 7:
				CarBuffer1[2] = 6;
				CarBuffer1[3] = 18;
				break;
			case 8:
			case 10:
				CarBuffer1[2] = 8;
				CarBuffer1[3] = 16;
				break;
			default:
				CarBuffer1[2] = 0;
				CarBuffer1[3] = 0;
				break;
			}
		}
	}
}
