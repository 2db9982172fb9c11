/*
 * Drives a key reader and writer with product ID 35 and vendor ID 1240: command methods build
 * packets that start with 0xAA and queue them on writeBuffer, and push decodes the device's
 * replies. Full-size replies go to the analyze_* parsers, which are chosen by memoryKeyMode and
 * fire the registered listeners. Many commands also install an answer watcher through
 * setAnswerWatcher; its callback checks later replies and usually removes itself once it sees the
 * answer it expects. The memory-key modes and the firmware update move data in numbered blocks,
 * and each listener callback tells the caller to request the next block. State shared across calls
 * includes memoryKeyMode, the keyTypes table with its memory buffers, updateData and the current
 * watcher.
 */
package ikey.device;

import android.util.Log;

import utils.Utils;

/**
 * Overrides the TMDNull command and parser hooks for this device. Replies starting 0x55 carry key,
 * mode and status data, and replies starting 0x59 carry firmware and boot answers.
 */
public class TMD5 extends TMDNull {
	
	TMD5() {
		productID		= 35;
		vendorID 		= 1240;
		name			= "";
		updateName		= "";
		extraCommandSet	= true;
		rw15CommandSet	= true;
		commandSetModel	= new CommandSetModel(CommandSetModel.CommandSetType.TMD5);
		// Elsewhere ids from this table are passed to getKeyLength and getKeyShift, and the
		// memory-key methods scan it for entries whose id is 13 or 105. If no entry matches, those
		// methods do nothing.
		keyTypes		= new KeyTypes.KeyType[] {
							new KeyTypes.Dallas(),
							new KeyTypes.KeyType(2, "EM MARIN", false, 5, 0),
							new KeyTypes.Metakom(),
							new KeyTypes.KeyType(4, "CYFRAL", false, 2, 1),
							new KeyTypes.KeyType(5, "", false, 3, 0),
							new KeyTypes.KeyType(6, "", false, 4, 0),
							new KeyTypes.Hid37(),
							new KeyTypes.Texkom(),
							new KeyTypes.KT01(),
							new KeyTypes.KeyType(10, "INDALA", false, 5, 0),
							new KeyTypes.Urmet(),
							new KeyTypes.DS1996(),
							new KeyTypes.TM2004()};

		setMemoryKeyModeDefault();
	}
	
	@Override
	public void push(byte[] buffer) {
		
		clearHeapBuffer();
		
		// The parent receives a trimmed copy, but the length check below uses the untrimmed
		// buffer.
		super.push(Utils.trim(buffer));
		
		Log.i("", "ALL_in | " + Utils.getCode(buffer) + " :" + buffer.length);

		// Only buffers exactly BufferSize long are parsed. Shorter ones reach only super.push and
		// the log.
		if (buffer.length == BufferSize) {
			// Firmware and boot replies are checked first in every mode, so a buffer starting 0x59
			// never reaches the key parsers.
			if (analyze_update(buffer))	return;
			
			
			// Order matters because analyze_mode and analyze_key both accept 0x55 0x01. For
			// example, 55 01 31 goes to analyze_mode because its third byte is at least 0x30, and
			// 55 01 02 falls through to analyze_key as key type 2. Each parser returns false to
			// pass the buffer on.
			if (memoryKeyMode == MemoryKeyMode.MAIN) {
				if (analyze_mode(buffer))	return;
				if (analyze_key(buffer))	return;
				if (analyze_clean(buffer))	return;
				if (analyze_rw15(buffer))	return;
			} else
			if (memoryKeyMode == MemoryKeyMode.DS1996) {
				if (analyze_DS1996(buffer))	return;
			} else
			if (memoryKeyMode == MemoryKeyMode.TM2004) {
				if (analyze_TM2004(buffer))	return;
			}
		}
	}

	@Override
	public void setMemoryKeyMode(MemoryKeyMode mode) {
		
		clearHeapBuffer();
		
		memoryKeyMode = mode;
		
		// Drops the watcher of the previous mode so that its callback cannot react to replies
		// meant for the new mode.
		this.removeAnswerWatcher();
		
		// MAIN and DS1996 send the same read-mode request, and TM2004 sends its own read request,
		// 0x13.
		if (memoryKeyMode == MemoryKeyMode.MAIN) {
			CommandReadMode(0x00);
		} else
		if (memoryKeyMode == MemoryKeyMode.DS1996) {
			
			CommandReadMode(0x00);
		} else
		if (memoryKeyMode == MemoryKeyMode.TM2004) {
			CommandReadTM2004();
		}
	}
	
	public void CommandReadDS1996() {
	}
	
	@Override
	public void CommandReadMode(int mode) {
		
		clearHeapBuffer();
		
		writeBuffer.add(new Packet(new byte[] {
				(byte) 0xAA,
				(byte) 0x03}));
	}

	@Override
	public void CommandStatus() {
		
		clearHeapBuffer();
		
		final byte[] data = new byte[] {
				(byte) 0xAA,
				(byte) 0x07};
		
		// Watches for the 55 00 88 answer and then resends the status request once. The watcher is
		// removed before the check, so one request causes at most one repeat.
		this.setAnswerWatcher(new OnAnswerListener() {

			@Override
			public void onAnswer(byte[] answer) {
				
				removeAnswerWatcher();

				if (answer[0] == (byte) 0x55 && answer[1] == (byte) 0x00 && answer[2] == (byte) 0x88) {
					writeBuffer.add(new Packet(data));
				}
			}
		});
		
		writeBuffer.add(new Packet(data));
	}

	@Override
	public void CommandVersion() {
		// Sends the same status request. Version text reaches versionListener when analyze_mode or
		// analyze_clean parses a reply.
		CommandStatus();
	}
	
	@Override
	public void CommandWriteKey(int keyType, byte[] buffer) {
		
		clearHeapBuffer();
		
		byte[] data = new byte[] {
				(byte) 0xAA,
				(byte) 0x02,
				(byte) 0x00,
				(byte) 0x00,
				(byte) 0x00,
				(byte) 0x00,
				(byte) 0x00,
				(byte) 0x00,
				(byte) 0x00,
				(byte) 0x00,
				(byte) 0x00,
		};
		
		// The key must match the length registered for its type exactly; otherwise nothing is
		// queued.
		if (buffer.length > 0 && getKeyLength(keyType) > 0 && buffer.length == getKeyLength(keyType)) {
			data[2] = (byte) keyType;
			
			// Key bytes are written in reverse order, starting after the optional shift. For
			// example, with length 4 and shift 1, data[3] is 0x01 and buffer[3..0] go to
			// data[4..7]. The loop also stops at the end of the 11-byte packet, so any bytes
			// beyond offset 10 are dropped.
			int start = 3 + getKeyShift(keyType);
			if (getKeyShift(keyType) == 1) data[3] = 0x01;
			
			for (int i = getKeyLength(keyType) - 1; start < data.length && i >= 0; i--, start++) {
				data[start] = buffer[i];
			}
			
			writeBuffer.add(new Packet(data));
		}
	}

	@Override
	public void CommandKeyFromMemory() {
		
		// Commands of the extra set are sent only when extraCommandSet is on, which the
		// constructor sets.
		if (extraCommandSet) {
			clearHeapBuffer();
			
			writeBuffer.add(new Packet(new byte[] { (byte)0xAA, 0x0F }));
		}
	}
	
	@Override
	public void CommandCleanTM01() {
		
		if (extraCommandSet) {
			clearHeapBuffer();
			
			writeBuffer.add(new Packet(new byte[] { (byte)0xAA, 0x10 }));
		}
	}

	@Override
	public void CommandSettingTM01(int level, int duration, boolean finalization) {
		
		if (extraCommandSet) {
			clearHeapBuffer();
			
			byte[] data = new byte[] {
					(byte) 0xAA,
					(byte) 0x11,
					(byte) 0x01,
					(byte) 0x04,
					(byte) 0x00};
			
			// Out-of-range values keep the defaults of level 1 and duration 4. For example, level
			// 5 still sends 0x01.
			if (level >= 0 && level <= 2)		data[2] = (byte) level;
			if (duration >= 0 && duration <= 6)		data[3] = (byte) duration;
						
			data[4] = (byte) (finalization ? 1 : 0);

			writeBuffer.add(new Packet(data));
		}
	}
	
	@Override
	public void CommandSetPassword(byte[] pass) {
		
		if (extraCommandSet) {
			clearHeapBuffer();
			
			byte[] data = new byte[] {
					(byte) 0xAA,
					(byte) 0x0C,
					(byte) 0x00,
					(byte) 0x00,
					(byte) 0x00,
					(byte) 0x00
			};
			
			// Only the first four bytes of pass are used. A shorter pass leaves the remaining
			// bytes at zero.
			for (int i = 0; i < 4 && i < pass.length; i++) data[2 + i] = pass[i];		
		
			// The 55 00 88 confirmation is reported to modeListener as password enabled. Any other
			// reply just removes the watcher.
			this.setAnswerWatcher(new OnAnswerListener() {

				@Override
				public void onAnswer(byte[] answer) {
					
					removeAnswerWatcher();

					if (answer[0] == (byte) 0x55 && answer[1] == (byte) 0x00 && answer[2] == (byte) 0x88 && modeListener != null) {
						modeListener.onPasswordEnabled(true);
					}
				}
			});
			
			writeBuffer.add(new Packet(data));
		}
	}
	
	@Override
	public void CommandUnsetPassword(byte[] pass) {
		
		if (extraCommandSet) {
			clearHeapBuffer();
			
			byte[] data = new byte[] {
					(byte) 0xAA,
					(byte) 0x0D,
					(byte) 0x00,
					(byte) 0x00,
					(byte) 0x00,
					(byte) 0x00
			};
			
			// Uses the same four-byte password layout as CommandSetPassword but command 0x0D.
			// Confirmation reports the password as disabled.
			for (int i = 0; i < 4 && i < pass.length; i++) data[2 + i] = pass[i];		
		
			this.setAnswerWatcher(new OnAnswerListener() {

				@Override
				public void onAnswer(byte[] answer) {
					
					removeAnswerWatcher();
					
					if (answer[0] == (byte) 0x55 && answer[1] == (byte) 0x00 && answer[2] == (byte) 0x88 && modeListener != null) {
				    	modeListener.onPasswordEnabled(false);
					}
				}
			});
			
			writeBuffer.add(new Packet(data));
		}
	}
	
	@Override
	public void CommandSetMode(boolean finalization, WriteModeOptions mode) {

		if (extraCommandSet) {
			clearHeapBuffer();
			
			// Finalization is a 0 or 1 flag, and the mode byte comes from getWriteMode, so a mode
			// missing from that switch is sent as 0x00.
			byte[] data = new byte[] {
					(byte) 0xAA,
					(byte) 0x0B,
					(byte) (finalization ? 1 : 0),
					getWriteMode(mode)};
			
			writeBuffer.add(new Packet(data));
		}
	}
	
	@Override
	public byte getWriteMode(WriteModeOptions mode) {
		
		// Inverse of the byte-to-mode switch below, so a new mode must be added to both. For
		// example, RW15 becomes 0x52, and 0x52 reads back as RW15.
		byte _mode = 0x00;
		
		switch (mode) {
		
		case SOURCE: 		_mode = 0x31;	break;
		case CONVERSION1:	_mode = 0x32;	break;
		case CONVERSION2:	_mode = 0x33;	break;
		case CONVERSION3:	_mode = 0x34;	break;
		case SAVE:			_mode = 0x35;	break;
		case KC07:			_mode = 0x48;	break;
		case RW15:			_mode = 0x52;	break;
		case RW15P:			_mode = 0x2B;	break;
		
		default: 	break;
		}
		
		return _mode;
	}

	@Override
	public WriteModeOptions getWriteMode(byte data) {
		
		// Bytes that are not in the table map to WriteModeOptions.NULL.
		WriteModeOptions mode = WriteModeOptions.NULL;
		
		switch (data) {
		
		case 0x31: 	mode = WriteModeOptions.SOURCE;			break;
		case 0x32: 	mode = WriteModeOptions.CONVERSION1;	break;
		case 0x33: 	mode = WriteModeOptions.CONVERSION2;	break;
		case 0x34: 	mode = WriteModeOptions.CONVERSION3;	break;
		case 0x35: 	mode = WriteModeOptions.SAVE;			break;
		case 0x48: 	mode = WriteModeOptions.KC07;			break;
		case 0x52: 	mode = WriteModeOptions.RW15;			break;
		case 0x2B: 	mode = WriteModeOptions.RW15P;			break;
		}
		
		return mode;
	}

	@Override
	public void CommandRW15Setting(final boolean resistor, final int flowSpeed) {
		
		if (rw15CommandSet) {
			clearHeapBuffer();
			
			byte[] data = new byte[] {
					(byte) 0xAA,
					(byte) 0x15,
					(byte) (resistor ? 1 : 0),
					(byte) 0};

			// Flow speeds 0 to 3 are sent as given, and anything else is sent as 0.
			if (flowSpeed >= 0 && flowSpeed < 4) data[3] = (byte) flowSpeed;
			
			this.setAnswerWatcher(new OnAnswerListener() {

				@Override
				public void onAnswer(byte[] answer) {
					
					removeAnswerWatcher();
					
					// The listener receives the caller's original arguments, so an out-of-range
					// flowSpeed is reported as passed even though 0 went out. The final true marks
					// this as a confirmed setting, unlike the status read in analyze_rw15.
					if (answer[0] == (byte) 0x55 && answer[1] == (byte) 0x00 && answer[2] == (byte) 0x88 && rw15SettingListener != null) {
						rw15SettingListener.onSetting(resistor, flowSpeed, true);
					}
				}
			});
			
			writeBuffer.add(new Packet(data));
		}
	}
	
	@Override
	public void CommandRW15Status() {

		if (rw15CommandSet) {
			clearHeapBuffer();
			
			byte[] data = new byte[] {
					(byte) 0xAA,
					(byte) 0x16
			};
			
			// The reply, 55 16, is decoded by analyze_rw15.
			writeBuffer.add(new Packet(data));
		}
	}
	
	@Override
	public void CommandWriteDS1996() {
		
		writeBuffer.add(new Packet(new byte[] { (byte)0xAA, (byte)0x12 }));
		
		// This watcher ignores the content of the answer and stays installed. For each id-13 entry
		// in keyTypes it calls onKeyWrite(-1) rather than passing a block number.
		this.setAnswerWatcher(new OnAnswerListener() {

			@Override
			public void onAnswer(byte[] answer) {
				
				if (memoryKeyListener != null) {
					for (int i = 0; i < keyTypes.length; ++i) {
						if (keyTypes[i].id == 13) {
							memoryKeyListener.onKeyWrite(-1);
						}
					}
				}
			}
		});
	}
	
	@Override
	public void CommandWriteBlockDS1996(int blockNo) {
		
		// The block count is memoryBuffer.length / MemoryKeyPacketSize. A blockNo at or past that
		// count sends nothing.
		for (int k = 0; k < keyTypes.length; ++k) {
			if (keyTypes[k].id == 13) {
				if (blockNo < (keyTypes[k].memoryBuffer.length / MemoryKeyPacketSize)) {
					clearHeapBuffer();
					// Records the block being sent so that the watcher can report it back through
					// onKeyWrite.
					keyTypes[k].memoryPacketsCount = blockNo;
					int i = blockNo * MemoryKeyPacketSize;
					
					// Packet layout: AA 96, the byte offset of the block in big-endian order in
					// bytes 2 and 3, then the block data from byte 4. For example, with a packet
					// size of 32, block 3 starts at offset 96, which is sent as 00 60.
					byte[] data = new byte[36];
					data[0] = (byte) 0xAA;
					data[1] = (byte) 0x96;
					data[2] = (byte) (i >>> 8);
					data[3] = (byte) i;
					
					for (int j = 0; j < MemoryKeyPacketSize && i < keyTypes[k].memoryBuffer.length; ++j, ++i) {
						data[j + 4] = keyTypes[k].memoryBuffer[i];
					}
					
					writeBuffer.add(new Packet(data));
					
					// For blocks before the last, the watcher reports each 55 00 88 confirmation
					// with the block number and stays installed until the caller's next block call
					// sets another watcher.
					if (blockNo < (keyTypes[k].memoryBuffer.length / MemoryKeyPacketSize) - 1) {
						this.setAnswerWatcher(new OnAnswerListener() {

							@Override
							public void onAnswer(byte[] answer) {
								
								if (answer.length >= 3) {
									if (answer[0] == (byte) 0x55 && answer[1] == (byte) 0x00 && answer[2] == (byte) 0x88 && memoryKeyListener != null) {
										
										for (int k = 0; k < keyTypes.length; ++k) {
											if (keyTypes[k].id == 13) {
												if (memoryKeyListener != null) {
													memoryKeyListener.onKeyWrite(keyTypes[k].memoryPacketsCount);
												}
											}
										}
									}
								}
							}
						});
						
					} else {
						if (blockNo >= (keyTypes[k].memoryBuffer.length / MemoryKeyPacketSize) - 1) {
							this.setAnswerWatcher(new OnAnswerListener() {

								@Override
								public void onAnswer(byte[] answer) {
									
									if (answer.length >= 3) {
										if (answer[0] == (byte) 0x55 && answer[1] == (byte) 0x00 && answer[2] == (byte) 0x88) {
											
											// After the last block is confirmed, the watcher is
											// removed, onFinishWrite fires and the device is put
											// back into reading mode.
											removeAnswerWatcher();
											
											if (memoryKeyListener != null) {
												for (int k = 0; k < keyTypes.length; ++k) {
													if (keyTypes[k].id == 13) {
														memoryKeyListener.onFinishWrite();
													}
												}
											}
											
											CommandReadMode(0x00);										
										}
									}
								}
							});
						}
					}
				}
				
				// Only the first entry with id 13 is used.
				break;
			}
		}
	}
	
	@Override
	public void CommandReadTM2004() {
		// Its replies, 55 90 blocks, are decoded by analyze_TM2004.
		writeBuffer.add(new Packet(new byte[] { (byte)0xAA, (byte)0x13 }));
	}

	@Override
	public void CommandWriteTM2004() {
		
		writeBuffer.add(new Packet(new byte[] { (byte)0xAA, (byte)0x14 }));
		
		// Same pattern as CommandWriteDS1996, but for entries with id 105.
		this.setAnswerWatcher(new OnAnswerListener() {

			@Override
			public void onAnswer(byte[] answer) {
				if (memoryKeyListener != null) {
					for (int i = 0; i < keyTypes.length; ++i) {
						if (keyTypes[i].id == 105) {
							memoryKeyListener.onKeyWrite(-1);
						}
					}
				}
			}
		});

	}
	
	@Override
	public void CommandWriteBlockTM2004(int blockNo) {

		for (int k = 0; k < keyTypes.length; ++k) {
			if (keyTypes[k].id == 105) {
				if (blockNo < (keyTypes[k].memoryBuffer.length / MemoryKeyPacketSize)) {
					clearHeapBuffer();
					keyTypes[k].memoryPacketsCount = blockNo;
					int i = blockNo * MemoryKeyPacketSize;
					
					// Packet layout: AA 90 00, then the block number in byte 3 (only its low eight
					// bits), block data from byte 4 and a trailer that starts at byte 36.
					byte[] data = new byte[45];
					data[0] = (byte) 0xAA;
					data[1] = (byte) 0x90;
					data[2] = (byte) 0x00;
					data[3] = (byte) blockNo;	

					for (int j = 0; j < MemoryKeyPacketSize && i < keyTypes[k].memoryBuffer.length; ++j, ++i) {
						data[j + 4] = keyTypes[k].memoryBuffer[i];
					}
					int shift = 36;
					
					// With memoryUidFlag set, byte 36 is the marker 0xAA, and the key buffer
					// follows in reverse order from byte 37. Only eight bytes fit before the
					// packet ends, and any further bytes are dropped. Without the flag, bytes 36
					// to 44 are zeroed.
					if (keyTypes[k].memoryUidFlag) {
						shift++;
						data[shift - 1] = (byte) 0xAA;
						for (int j = keyTypes[k].buffer.length - 1; (shift < data.length) && j >= 0; ++shift, --j) {
							data[shift] = keyTypes[k].buffer[j];
						}
					} else {
						while (shift < data.length) {
							data[shift] = 0x00;
							++shift;
						}
					}

					writeBuffer.add(new Packet(data));
					
					// Confirmation handling is the same as for DS1996 blocks, except that after
					// the last block a fresh TM2004 read is requested.
					if (blockNo < (keyTypes[k].memoryBuffer.length / MemoryKeyPacketSize) - 1) {
						this.setAnswerWatcher(new OnAnswerListener() {

							@Override
							public void onAnswer(byte[] answer) {
								
								if (answer.length >= 3) {
									if (answer[0] == (byte) 0x55 && answer[1] == (byte) 0x00 && answer[2] == (byte) 0x88 && memoryKeyListener != null) {
										
										for (int k = 0; k < keyTypes.length; ++k) {
											if (keyTypes[k].id == 105) {
												if (memoryKeyListener != null) {
													
													memoryKeyListener.onKeyWrite(keyTypes[k].memoryPacketsCount);
												}
											}
										}
									}
								}
							}
						});
						
					} else {
						if (blockNo >= (keyTypes[k].memoryBuffer.length / MemoryKeyPacketSize) - 1) {
							this.setAnswerWatcher(new OnAnswerListener() {

								@Override
								public void onAnswer(byte[] answer) {
									
									if (answer.length >= 3) {
										if (answer[0] == (byte) 0x55 && answer[1] == (byte) 0x00 && answer[2] == (byte) 0x88) {
											
											removeAnswerWatcher();
											
											if (memoryKeyListener != null) {
												for (int k = 0; k < keyTypes.length; ++k) {
													if (keyTypes[k].id == 105) {
														memoryKeyListener.onFinishWrite();
													}
												}
											}

											CommandReadTM2004();
										}
									}
								}
							});
						}
					}
				}
				
				break;
			}
		}
	}
	
	@Override
	public void CommandIsBootMode() {

		clearHeapBuffer();
		
		this.setAnswerWatcher(new OnAnswerListener() {

			@Override
			public void onAnswer(byte[] answer) {
				
				// A 0x59 reply whose second byte is 0x22 to 0x25 means boot mode, and that byte is
				// passed on. A 55 FF BD reply means normal mode and is reported as 0x00. Any other
				// reply leaves the watcher waiting.
				if (answer[0] == 0x59 && (answer[1] == 0x23 || answer[1] == 0x22  || answer[1] == 0x24 || answer[1] == 0x25)) {
					bootMode = true;
					
					removeAnswerWatcher();
					
					if (bootListener != null) bootListener.onBootMode(answer[1]);
					
				} else
				if (answer[0] == 0x55 && answer[1] == (byte) 0xFF && answer[2] == (byte) 0xBD) {
					bootMode = false;
					
					removeAnswerWatcher();
					
					if (bootListener != null) bootListener.onBootMode((byte)0x00);
				}
			}
		});
		
		writeBuffer.add(new Packet(new byte[] {}));
	}
	
	@Override
	public void CommandBootMode() {
		
		clearHeapBuffer();
		
		writeBuffer.add(new Packet(new byte[] {}));
	}
	
	public void CommandFirmwareCheckCRC() {
	}
	
	@Override
	public void CommandFirmwareCleanMemory() {
		
		clearHeapBuffer();
		
		this.setAnswerWatcher(new OnAnswerListener() {

			@Override
			public void onAnswer(byte[] answer) {
				
				// Every firmware step accepts 59 88 88 as well as its own code: 59 01 A6 here, 59
				// 02 A6 for half-packets, 59 03 A6 for the short final packet and 59 04 A6 for the
				// check. Other replies are not reported to the listener.
				if (answer[0] == 0x59 && answer[1] == 0x01 && answer[2] == (byte) 0xA6
				|| answer[0] == 0x59 && answer[1] == (byte) 0x88 && answer[2] == (byte) 0x88) {
					
					removeAnswerWatcher();
					
					if (updateListener != null) updateListener.onCleanMemory(true);
				}
			}
		});
		
		writeBuffer.add(new Packet(new byte[] {}));
	}
	
	@Override
	public void CommandFirmwareEmulateAnswer() {
		
		// Feeds an empty buffer through push, so it takes the same route as a reply from the
		// device.
		push(new byte[] {});
	}
	
	@Override
	public void CommandFirmwareWriteBlock(int packetCount, int firstByte) {
		
		clearHeapBuffer();
		
		// Requires a loaded update file. Without one, the call returns after clearing the heap
		// buffer.
		if (updateData.file == null) return;		       
	
		updateData.packetCount = packetCount;
		
	    byte[] commandA = new byte[] {};
	    byte[] commandB = new byte[] {};
	    byte[] commandC = new byte[] {};

        // The first 16 bytes of the file are skipped, and the rest is sent in 64-byte packets. For
        // example, packetCount 2 starts at byte 144.
        int startElm = updateData.packetCount * 64 + 16;
        // The final packet may be shorter. For example, with a 1000-byte file, packetCount 15
        // starts at 976 and leaves 24 bytes.
        int packetSize = (updateData.file.length - startElm < 64) ? updateData.file.length - startElm : 64;

		// Must come before any array sizing, because packetSize is zero or negative once startElm
		// reaches the file end. In that case the update is reported as finished with blockNumber
		// and true.
		if (updateData.file.length <= startElm) {
			
			if (updateListener != null) updateListener.onWriteBlock(updateData.packetCount, updateData.blockNumber, true);
			
			return;
		}

        if (updateListener != null) updateListener.onCheckCRC("" + packetSize, true);

        // A short final packet carries its length in byte 4 and its data from byte 5, and its
        // confirmation reports completion with true.
        if (packetSize < 64) {
			byte[] bufferC = new byte[packetSize + 5];
			for (int j = 0; j < commandC.length; j++) bufferC[j] = commandC[j];
			bufferC[4] = (byte) packetSize;
			for (int j = 0; j < packetSize; j++) bufferC[5 + j] = updateData.file[startElm + j];
			
			this.setAnswerWatcher(new OnAnswerListener() {

				@Override
				public void onAnswer(byte[] answer) {
					
					if (
						(answer[0] == 0x59 && answer[1] == 0x03 && answer[2] == (byte) 0xA6) ||
						(answer[0] == 0x59 && answer[1] == (byte) 0x88 && answer[2] == (byte) 0x88)
						) {

						removeAnswerWatcher();
						
						if (updateListener != null) updateListener.onWriteBlock(updateData.packetCount, updateData.blockNumber, true);
					}
				}
			});
			
			writeBuffer.add(new Packet(bufferC));
		} else {
			// Full packets go out in two 32-byte halves: firstByte 0 sends bytes 0 to 31 and
			// reports 1, and any other value sends bytes 32 to 63 and reports 0.
			if (firstByte == 0x00) {
				byte[] bufferA = new byte[32 + 5];
				
				for (int i = 0; i < commandA.length; i++) bufferA[i] = commandA[i];
				for (int i = 0; i < 32; i++) bufferA[commandA.length + i] = updateData.file[startElm + i];
				
				this.setAnswerWatcher(new OnAnswerListener() {

					@Override
					public void onAnswer(byte[] answer) {
						
						if (
							(answer[0] == 0x59 && answer[1] == 0x02 && answer[2] == (byte) 0xA6) ||
							(answer[0] == 0x59 && answer[1] == (byte) 0x88 && answer[2] == (byte) 0x88)
							) {

							removeAnswerWatcher();
							
							if (updateListener != null) updateListener.onWriteBlock(updateData.packetCount, 1, false);
						}
					}
				});
				
				writeBuffer.add(new Packet(bufferA));
			} else {
				byte[] bufferB = new byte[32 + 5];
				
				for (int i = 0; i < commandB.length; i++) bufferB[i] = commandB[i];
				for (int i = 0; i < 32; i++) bufferB[commandB.length + i] = updateData.file[startElm + i + 32];
				
				this.setAnswerWatcher(new OnAnswerListener() {

					@Override
					public void onAnswer(byte[] answer) {
						
						if (
							(answer[0] == 0x59 && answer[1] == 0x02 && answer[2] == (byte) 0xA6) ||
							(answer[0] == 0x59 && answer[1] == (byte) 0x88 && answer[2] == (byte) 0x88)
							) {

							removeAnswerWatcher();
							
							if (updateListener != null) updateListener.onWriteBlock(updateData.packetCount, 0, false);
						}
					}
				});
				
				writeBuffer.add(new Packet(bufferB));
			}
		}
	}
	
	@Override
	public void CommandFirmwareCheck() {
		
		clearHeapBuffer();
		
		if (updateData.file == null) return;		
		
		byte[] buffer = new byte[] {};
		
	    // Payload size excludes the 16-byte header.
	    long size = updateData.file.length - 16;

		byte[] commandU = new byte[64];
		// The 64-byte request is filled with 0x30, and bytes 4 and 5 then take the size low byte
		// first. For example, a 1000-byte file gives 984 (0x03D8), sent as D8 03. Only 16 bits of
		// the size are carried.
		for (int i = 0; i < commandU.length; i++) commandU[i] = 0x30;
		for (int i = 0; i < buffer.length; i++) commandU[i] = buffer[i];
        commandU[4] = (byte) (size & 0xFF);
        commandU[5] = (byte) (size >> 8 & 0xFF);
		
		this.setAnswerWatcher(new OnAnswerListener() {

			@Override
			public void onAnswer(byte[] answer) {
				
				// Removed on the first answer of any kind. 59 04 A6 or 59 88 88 reports success,
				// 59 FF A6 reports failure, and anything else reports nothing.
				removeAnswerWatcher();
				
				if (
					(answer[0] == 0x59 && answer[1] == 0x04 && answer[2] == (byte) 0xA6) ||
					(answer[0] == 0x59 && answer[1] == (byte) 0x88 && answer[2] == (byte) 0x88)
					) {
					if (updateListener != null) updateListener.onCheckUpdate(true);
				} else if (answer[0] == 0x59 && answer[1] == (byte) 0xFF && answer[2] == (byte) 0xA6) {
					if (updateListener != null) updateListener.onCheckUpdate(false);
				}
			}
		});
		
		writeBuffer.add(new Packet(commandU));
	}
	
	@Override
	public void CommandFirmwareQuit() {
		
		clearHeapBuffer();
		
		writeBuffer.add(new Packet(new byte[] {}));
	}
	
	@Override
	protected boolean analyze_key(byte[] buffer) {

		// Handles 55 01 replies whose type byte is below 0x30, since analyze_mode already took the
		// others. Unknown types return false so that later parsers can try.
		if (buffer[0] == 0x55 && buffer[1] == 0x01) {
			
			int id = Utils.toUnsignedInt(buffer[2]);

			if (getKeyLength(id) > 0) {
				if ((buffer[2] >= 1 && buffer[2] <= 10) || buffer[2] == 15) {
					
					int shift = getKeyShift(id);
					int size = getKeyLength(id);
					
					// Key bytes are read backwards, mirroring CommandWriteKey. For example, with
					// size 4 and shift 1, key[0] is buffer[7] and key[3] is buffer[4].
					int i = 2 + size + shift;
					byte[] key = new byte[size];

					for (int j = 0; j < size; j++, --i) {
						key[j] = buffer[i];
					}
					
					if (keyInputListener != null) keyInputListener.onKeyInput(id, key);
					
					return true;
				} else
				if (buffer[2] == 11) {
					
					// Type 11 is the only layout read forward, from byte 3.
					int shift = 3;
					int size = getKeyLength(id);
					byte[] key = new byte[size];

					for (int j = 0; j < size; j++, shift++) {
						key[j] = buffer[shift];
					}
					
					if (keyInputListener != null) keyInputListener.onKeyInput(id, key);
					
					return true;
				} else
				if (buffer[2] == 13) {
					
					int shift = getKeyShift(id);
					int size = getKeyLength(id);
					
					int i = 2 + size + shift;
					byte[] key = new byte[size];

					for (int j = 0; j < size; j++, --i) {
						key[j] = buffer[i];
					}
					
					// Type 13 is decoded with its own length and shift but reported as id 1.
					if (keyInputListener != null) keyInputListener.onKeyInput(1, key);
					
					return true;
				}
			}
		}
		
		return false;
	}

	@Override
	protected boolean analyze_mode(byte[] buffer) {

		// Version replies carry three characters in bytes 2 to 4. For example, 31 32 33 yields the
		// name followed by " Version 1.23".
		if (buffer[0] == 0x55 && (buffer[1] == 0x01 || buffer[1] == 0x05) && buffer[2] >= 0x30) {
			byte[] version = new byte[3];
			version[0] = buffer[2];
			version[1] = buffer[3];
			version[2] = buffer[4];
			
			if (modeListener != null) modeListener.onReadMode(version);
			if (versionListener != null) versionListener.onVersion(String.format(name + " Version %c.%c%c", (char) buffer[2], (char) buffer[3], (char) buffer[4]));
			
			return true;
		} else
		if (buffer[0] == 0x55 && buffer[1] == 0x02) {		
			// 55 02 carries the version, then the key type in byte 5. The key sits three bytes
			// further on than in analyze_key, with the finalization flag in byte 14 and the write
			// mode in byte 15. Unknown key types are still consumed without notifying anyone.
			byte[] version = new byte[3];
			version[0] = buffer[2];
			version[1] = buffer[3];
			version[2] = buffer[4];
			
			int id = Utils.toUnsignedInt(buffer[5]);
			
			if (getKeyLength(id) > 0) {
				int shift = getKeyShift(id);
				int size = getKeyLength(id);
				
				int i = 2 + size + shift + 3;
				byte[] key = new byte[size];

				for (int j = 0; j < size; j++, --i) {
					key[j] = buffer[i];
				}
				
				boolean finalization = buffer[14] != 0x00;
				byte mode = buffer[15];
				
				if (modeListener != null) modeListener.onWriteMode(version, id, key, finalization, mode);
				if (versionListener != null) versionListener.onVersion(String.format(name + " Version %c.%c%c", (char) buffer[2], (char) buffer[3], (char) buffer[4]));
			}

			return true;
		} else
		if (buffer[0] == 0x55 && buffer[1] == 0x0A) {
			// 55 0A has no version, so "000" is reported. The finalization flag is in byte 12 and
			// the write mode in byte 13.
			int id = Utils.toUnsignedInt(buffer[2]);
			int codeId = Utils.toUnsignedInt(buffer[2]);
			byte mode =  buffer[13];
			boolean finalization = (buffer[12]) != 0x00;
			
			// For types 3 and 4 in a conversion mode, the key bytes are decoded with the length
			// and shift of type 1, while the original id is still reported.
			if ((id == 3 || id == 4) && (mode == getWriteMode(WriteModeOptions.CONVERSION1) || mode == getWriteMode(WriteModeOptions.CONVERSION2) || mode == getWriteMode(WriteModeOptions.CONVERSION3))) {
				codeId = 1;
			}
			
			if (getKeyLength(codeId) > 0) {
				int shift = getKeyShift(codeId);
				int size = getKeyLength(codeId);
				
				int i = 2 + size + shift;
				byte[] key = new byte[size];

				for (int j = 0; j < size; j++, --i) {
					key[j] = buffer[i];
				}
				
				byte[] version = new byte[] { 0x30, 0x30, 0x30 };
				
				if (modeListener != null) modeListener.onWriteMode(version, id, key, finalization, mode);
			}
			
			return true;
		}			
		
		return false;
	}

	@Override
	protected boolean analyze_clean(byte[] buffer) {

		if (extraCommandSet) {
			// 55 03 reports a clean result, and 55 06 reports the settings as level (byte 5),
			// duration (byte 6) and finalization (byte 7). The version string here uses two dots,
			// unlike the one built in analyze_mode.
			if (buffer[0] == 0x55 && buffer[1] == 0x03) {
				byte[] version = new byte[3];
				version[0] = buffer[2];
				version[1] = buffer[3];
				version[2] = buffer[4];
				
				if (cleanTM01Listener != null) cleanTM01Listener.onClean(version);
				if (versionListener != null) versionListener.onVersion(String.format(name + " Version %c.%c.%c", (char) buffer[2], (char) buffer[3], (char) buffer[4]));
				
				return true;
			} else
			if (buffer[0] == 0x55 && buffer[1] == 0x06) {
				
				byte[] version = new byte[3];
				version[0] = buffer[2];
				version[1] = buffer[3];
				version[2] = buffer[4];

				if (cleanTM01Listener != null) cleanTM01Listener.onSetting(version, buffer[5], buffer[6], buffer[7] != 0);
				if (versionListener != null) versionListener.onVersion(String.format(name + " Version %c.%c.%c", (char) buffer[2], (char) buffer[3], (char) buffer[4]));
				
				return true;
			}
		}
		
		return false;
	}

	@Override
	protected boolean analyze_rw15(byte[] buffer) {
		
		if (rw15CommandSet) {
			if (buffer[0] == 0x55 && buffer[1] == 0x16) {
				// Resistor is on only when byte 2 equals 1. The false argument marks a status read
				// rather than a confirmed setting.
				boolean resistor = buffer[2] == 0x01;
				
				if (rw15SettingListener != null) rw15SettingListener.onSetting(resistor, buffer[3], false);
				
				return true;
			}
		}
		
		return false;
	}

	@Override
	protected boolean analyze_DS1996(byte[] buffer) {
	
		if (buffer[0] == 0x55 && buffer[1] == 0x01) {
			// The type byte stays signed here. Only type 13 is decoded, and other 55 01 replies
			// return false.
			byte id = buffer[2];
			
			if (getKeyLength(id) > 0 && buffer[2] == 13) {
				int pos = getKeyLength(id) + getKeyShift(id) + 2;
				byte[] key = new byte[getKeyLength(id)];
				for (int i = 0; i < getKeyLength(id); i++, pos--) {
					key[i] = buffer[pos];
				}
				
				if (memoryKeyListener != null) {
					memoryKeyListener.onKeyInput(13, key);
				}
				
				return true;
			}
		} else
		if (buffer[0] == 0x55 && buffer[1] == 0x0B && buffer[2] == 0x31) {
			
			return true;
		} else
		if (buffer[0] == 0x55 && buffer[1] == (byte) 0x96) {

			for (int k = 0; k < keyTypes.length; ++k) {
				if (keyTypes[k].id == 13) {
					// Uses the same big-endian offset layout as the AA 96 packets that
					// CommandWriteBlockDS1996 sends.
					int posByte = (buffer[2] & 0xff) << 8 | buffer[3] & 0xff;
					byte[] block = new byte[MemoryKeyPacketSize];
					
					for (int i = 0; i < block.length; i++) {
						block[i] = buffer[i + 4];
					}
					
					for (int i = posByte; i < posByte + MemoryKeyPacketSize; ++i) {
						keyTypes[k].memoryBuffer[i] = buffer[i - posByte + 4];
					}
							
					// The block number comes from the offset, and the block is copied into
					// memoryBuffer at that offset before the listener is told.
					keyTypes[k].memoryPacketsCount = posByte / MemoryKeyPacketSize;
					
					if (memoryKeyListener != null) memoryKeyListener.onDataInput(posByte, keyTypes[k].memoryPacketsCount, block);
					
					// Before the last block, an empty packet is queued to request the next one.
					// After the last block, the whole buffer goes to onFinishInput.
					if (keyTypes[k].memoryPacketsCount < (keyTypes[k].memoryBuffer.length / MemoryKeyPacketSize) - 1) {
						writeBuffer.add(new Packet(new byte[] {}));
					} else {
						if (memoryKeyListener != null) memoryKeyListener.onFinishInput(keyTypes[k].memoryBuffer);
					}
					
					break;
				}
			}
			
			return true;
		}

		return false;
	}

	@Override
	protected boolean analyze_TM2004(byte[] buffer) {
		
		// A main-mode version reply arriving in TM2004 mode is reported as leaving the mode.
		if (buffer[0] == 0x55 && (buffer[1] == 0x01 || buffer[1] == 0x05) && buffer[2] >= 0x30) {
			if (memoryKeyListener != null) memoryKeyListener.onQuitFromMode();
			return true;
		} else
		if (buffer[0] == 0x55 && buffer[1] == (byte) 0x90) {

			for (int k = 0; k < keyTypes.length; ++k) {
				if (keyTypes[k].id == 105) {
					// The block number is in byte 11 and the data starts at byte 12. Block 0 also
					// carries a key in bytes 2 onward, using the length of type 1, which is
					// reported as id 105.
					int posByte = buffer[11] * MemoryKeyPacketSize;
					
					if (posByte == 0) {
						byte[] key = new byte[getKeyLength(1)];
						
						for (int j = 0; j < key.length; j++) key[j] = buffer[2 + j];
						
						if (memoryKeyListener != null) memoryKeyListener.onKeyInput(105, key);
					}
					
					byte[] block = new byte[MemoryKeyPacketSize];
					
					for (int i = 0; i < block.length; i++) {
						block[i] = buffer[i + 12];
					}
					
					for (int i = posByte; i < posByte + MemoryKeyPacketSize; ++i) {
						keyTypes[k].memoryBuffer[i] = buffer[i - posByte + 12];
					}
							
					keyTypes[k].memoryPacketsCount = buffer[11];
					
					if (memoryKeyListener != null) memoryKeyListener.onDataInput(posByte, keyTypes[k].memoryPacketsCount, block);
					
					// Continues or finishes the same way as the DS1996 read in analyze_DS1996.
					if (keyTypes[k].memoryPacketsCount < (keyTypes[k].memoryBuffer.length / MemoryKeyPacketSize) - 1) {
						writeBuffer.add(new Packet(new byte[] {}));
					} else {
						if (memoryKeyListener != null) memoryKeyListener.onFinishInput(keyTypes[k].memoryBuffer);
					}
					
					break;
				}
			}
			
			return true;
		} 

		return false;
	}

	@Override
	protected boolean analyze_update(byte[] buffer) {
		
		// Every full-size buffer starting 0x59 is marked as handled here. In this class, only the
		// firmware and boot watchers inspect such replies.
		if (buffer[0] == 0x59) return true;
		
		return false;
	}
	
}
