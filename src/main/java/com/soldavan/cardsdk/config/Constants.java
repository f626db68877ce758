/*
 * Groups string constants in nested interfaces: run environment, device maker, card reader and
 * driver labels, and inner or external device type. Their fields are implicitly public static
 * final.
 */
package com.soldavan.cardsdk.config;

public interface Constants {

	/** 运行环境类型 */
	interface ActiveType {
		String DEV = "dev";
		String PROD = "prod";
		String TEST = "test";
	}

	/** 设备厂商 */
	interface Manufacture {
		String LANDI = "LANDI";
	}

	/** 综合读卡合法标识 */
	interface RFCard {
		/**
		 * RFCard.DEVICE_INNER and DeviceType.DEVICE_INNER share a name but not a value, so always
		 * qualify the name with its interface.
		 */
		String DEVICE_INNER = "USERCARD";
		String DEVICE_EXTERNAL = "EXTRFCARD";
		String DRIVER_NAME_CPU = "CPU";
		String DRIVER_NAME_PRO = "PRO";
		String DRIVER_NAME_S50 = "S50";
		String DRIVER_NAME_S70 = "S70";
	}

	/** 设备类型 */
	interface DeviceType {
		String DEVICE_INNER = "inner";
		String DEVICE_EXTERNAL = "external";
	}
}
