/*
 * Holds a printer's identity values and usage and error counters in public fields filled
 * elsewhere. toString joins every field into one labelled line, suitable for logging.
 */
package com.calravio.pickit.print.ppvp;

public class PrinterStats {
	/**
	 * A Java byte is signed, so toString prints values above 127 as negative numbers.
	 */
	public byte OOBE;
	public long manufactureDate;
	public long serialNumber;
	public long pagesPrinted;
	public long pagesRemaining;
	public long batteryChargeCount;
	public long batteryChargedToFullCount;
	public long hardwareErrorOutOfRibbonCount;
	public long hardwareErrorPickupCount;
	public long hardwareErrorJamCount;
	public long hardwareErrorBatteryCount;
	public long hardwareErrorPaperTrayNotClearCount;
	public long hardwareErrorPaperSensorUnexpectedCount;
	public long dataErrorCount;

	/**
	 * Labels mostly match the field names, with manufactureDate printed as "ManufactureDate".
	 */
	@Override
	public String toString() {
		return "OOBE: " + OOBE + " ManufactureDate: " + manufactureDate
				+ " serialNumber: " + serialNumber + " pagesPrinted: "
				+ pagesPrinted + " pagesRemaining: " + pagesRemaining
				+ " batteryChargeCount: " + batteryChargeCount
				+ " batteryChargedToFullCount: " + batteryChargedToFullCount
				+ " hardwareErrorOutOfRibbonCount: " + hardwareErrorOutOfRibbonCount
				+ " hardwareErrorPickupCount: " + hardwareErrorPickupCount
				+ " hardwareErrorJamCount: " + hardwareErrorJamCount
				+ " hardwareErrorBatteryCount: " + hardwareErrorBatteryCount
				+ " hardwareErrorPaperTrayNotClearCount: " + hardwareErrorPaperTrayNotClearCount
				+ " hardwareErrorPaperSensorUnexpectedCount: "
				+ hardwareErrorPaperSensorUnexpectedCount
				+ " dataErrorCount: " + dataErrorCount;
	}
}
