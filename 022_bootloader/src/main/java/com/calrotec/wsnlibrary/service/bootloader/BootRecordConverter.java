/*
 * Package-private constants for S-record parsing, EEPROM layout and bootloader memory sizes, plus
 * the numeric ids of firmware configuration parameters. The class has no methods; its only
 * behavior is the enum accessor that returns each parameter id as a short.
 */
package com.calrotec.wsnlibrary.service.bootloader;

public class BootRecordConverter {
	
	static final int FW_PS_MODULE_ID = 6;
	static final int FW_PARAM_LEN_HEX_SIZE = 2;
	static final int PARAM_HEAD_AND_TAIL_SIZES = 4;
	static final int FW_FCS_HEX_SIZE = 2;
	
	static final int UNUSEFULL_PARAM = -1;
	
	/**
	 * Equals TYPE_SIZE plus two characters per byte of HEX_SRECORD_SIZE: 2 + 2 * 256 = 514.
	 */
	static final int CHAR_SRECORD_SIZE = 514;
	static final int TYPE_SIZE = 2;
	static final int HEX_SRECORD_SIZE = 256;
	
	static final int COUNT_INDEX = 2;			// offset of Count(memory size for connection type) record field
	static final int COUNT_HEX_SIZE = 1;		// Count record size in bytes for connection type
	static final int CHECKSUM_HEX_SIZE = 1;		// CheckSum record size in bytes for connection type
	static final int EOL_CHAR = 1;
	
	static final int EEPROM_DATA_SREC_HEX_SIZE = 128;
	static final int EEPROM_MAGIC_WORD_OFFSET = 0x800;
	static final int EEPROM_MAGIC_WORD_SIZE = 0x1E;
	
	// sections in srecord file, record type characters packed as ('S' << 8) | digit
	static final int S0 = ('S' << 8) | '0';
	/**
	 * 'S' is 0x53 and '1' is 0x31, so S1 packs to 0x5331; the other record types differ only in
	 * the low byte.
	 */
	static final int S1 = ('S' << 8) | '1';
	static final int S2 = ('S' << 8) | '2';
	static final int S3 = ('S' << 8) | '3';
	static final int S5 = ('S' << 8) | '5';
	static final int S7 = ('S' << 8) | '7';
	static final int S8 = ('S' << 8) | '8';
	static final int S9 = ('S' << 8) | '9';
	
	static final int TWO_BYTE_ADDR = 2;
	static final int THREE_BYTE_ADDR = 3;
	static final int FOUR_BYTE_ADDR = 4;
	static final int BOOT_SIZE_4096 = 0x1e000; //120KByte
	static final int BOOT_SIZE_2048 = 0x1f000; //124KByte
	static final int BOOT_SIZE_1024 = 0x1f800; //126KByte
	static final int BOOT_SIZE_512 = 0x1fc00;  //127KByte
	/**
	 * Aliases BOOT_SIZE_1024, so the default is 0x1f800.
	 */
	static final int DEFAULT_BOOT_SIZE = BOOT_SIZE_1024;
	
	/**
	 * 64 * 129 * 1024 = 8,454,144, which fits in an int.
	 */
	static final int EEPROM_SIZE = 64 * 129 * 1024; // 64(pages)*129k(page size)
	
	
	/*
	 * Configuration record parameter ids
	 */
	enum FirmWare {
		/**
		 * Ids run from 0 to 41 with no gaps, in declaration order, so each value equals the
		 * constant's ordinal.
		 */
		FW_PS_NODE_ROLE_ID(0),
		FW_PS_NODE_LOGICAL_ADDR_ID(1),
		FW_PS_NODE_MAC_ADDR_ID(2),
		FW_PS_PANID_ID(3),
		FW_PS_CHANNEL_MASK_ID(4),
		FW_PS_AUTO_NETWORK_ID(5),
		FW_PS_POWER_DURATION_ID(6),
		FW_PS_SYNC_PERIOD_ID(7),
		FW_PS_SECURITY_KEY_ID(8),
		FW_PS_GPIO_0_ID(9),
		FW_PS_GPIO_1_ID(10),
		FW_PS_GPIO_2_ID(11),
		FW_PS_GPIO_3_ID(12),
		FW_PS_GPIO_4_ID(13),
		FW_PS_GPIO_5_ID(14),
		FW_PS_GPIO_6_ID(15),
		FW_PS_GPIO_7_ID(16),
		FW_PS_GPIO_8_ID(17),
		FW_PS_GPIO_I2C_CLK_ID(18),
		FW_PS_GPIO_I2C_DATA_ID(19),
		FW_PS_GPIO_UART_TXD_ID(20),
		FW_PS_GPIO_UART_RTS_ID(21),
		FW_PS_GPIO_UART_CTS_ID(22),
		FW_PS_GPIO_ADC_INPUT_3_ID(23),
		FW_PS_GPIO_ADC_INPUT_2_ID(24),
		FW_PS_GPIO_ADC_INPUT_1_ID(25),
		FW_PS_GPIO_BAT_ID(26),
		FW_PS_GPIO_1WR_ID(27),
		FW_PS_GPIO_UART_DTR_ID(28),
		FW_PS_GPIO_USART0_RXD_ID(29),
		FW_PS_GPIO_USART0_TXD_ID(30),
		FW_PS_GPIO_USART0_EXTCLK_ID(31),
		FW_PS_GPIO_IRQ7_ID(32),
		FW_PS_GPIO_IRQ6_ID(33),
		FW_PS_UART_DTR_ID(34),
		FW_PS_UART_SPEED_ID(35),
		FW_PS_UART_FC_ID(36),
		FW_PS_ADC_CONFIG_ID(37),
		FW_PS_I2C_CONFIG_ID(38),
		FW_PS_USART_CONFIG_ID(39),
		FW_PS_CALIBR_PERIOD_ID(40),
		FW_PS_CLEAN_EEP_ID(41);
		
		private final short value;
		
		FirmWare(int value) {
			// The narrowing cast keeps every id unchanged, because all of them lie between 0 and
			// 41.
			this.value = (short)value;
		}
		
		public short value() {
			return value;
		}
	}
	
}
