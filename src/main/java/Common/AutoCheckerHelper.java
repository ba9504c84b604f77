/*
 * Builds a text report of the PCI Express link state of each device that lspci lists. One lspci
 * call gives the device lines, and each line's bus address is then passed to a verbose lspci
 * query. Regexes search the link status section of that output for the current speed and lane
 * width. Each device line is followed by a Speed line giving the PCIe generation and a Width line,
 * or by a 'Cannot parse' line when a value is missing.
 */
package Common;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AutoCheckerHelper {

	private static String[] LS_PCI_WITHOUT_EXTENSION = {
			"Host bridge: Intel Corporation 2nd Generation Core Processor Family DRAM Controller (rev 09)",
			"PCI bridge: Intel Corporation Xeon E3-1200/2nd Generation Core Processor Family PCI Express Root Port (rev 09)",
			"VGA compatible controller: Intel Corporation 2nd Generation Core Processor Family Integrated Graphics Controller (rev 09)",
			"USB controller: Intel Corporation 7 Series/C210 Series Chipset Family USB xHCI Host Controller (rev 04)",
			"Communication controller: Intel Corporation 7 Series/C210 Series Chipset Family MEI Controller #1 (rev 04)",
			"Serial controller: Intel Corporation 7 Series/C210 Series Chipset Family KT Controller (rev 04)",
			"Ethernet controller: Intel Corporation 82579LM Gigabit Network Connection (rev 04)",
			"USB controller: Intel Corporation 7 Series/C210 Series Chipset Family USB Enhanced Host Controller #2 (rev 04)",
			"Audio device: Intel Corporation 7 Series/C210 Series Chipset Family High Definition Audio Controller (rev 04)",
			"PCI bridge: Intel Corporation 7 Series/C210 Series Chipset Family PCI Express Root Port 1 (rev c4)",
			"PCI bridge: Intel Corporation 7 Series/C210 Series Chipset Family PCI Express Root Port 7 (rev c4)",
			"USB controller: Intel Corporation 7 Series/C210 Series Chipset Family USB Enhanced Host Controller #1 (rev 04)",
			"PCI bridge: Intel Corporation 82801 PCI Bridge (rev a4)",
			"ISA bridge: Intel Corporation Q77 Express Chipset LPC Controller (rev 04)",
			"SATA controller: Intel Corporation 7 Series/C210 Series Chipset Family 6-port SATA Controller [AHCI mode] (rev 04)",
			"SMBus: Intel Corporation 7 Series/C210 Series Chipset Family SMBus Controller (rev 04)",
			"Ethernet controller: Intel Corporation 82574L Gigabit Network Connection\n" };

	public static String GetWidthAndGen() {
		String[] lspciResult = ShellHelper.RunShellCommand("lspci").split("\n");
		StringBuilder result = new StringBuilder();
		for (String line : lspciResult) {
			// lspci begins each line with the device's bus address, so the text before the first
			// space is used as the selector for the -s option.
			String busAddress = line.substring(0, line.indexOf(" ")).trim();
			String lspci = ShellHelper.RunShellCommand("lspci -vv -s " + busAddress);
			String lnkSta = "";
			// Cutting the output at LnkSta: stops the regexes below from matching the Speed and
			// Width printed earlier under LnkCap. Without that section, lnkSta stays empty and
			// both values report 'Cannot parse'.
			if (lspci.contains("LnkSta:")) {
				lnkSta = lspci.substring(lspci.indexOf("LnkSta:"));
			}
			// For 'LnkSta: Speed 8GT/s, Width x4', group 1 is '8', which is reported as generation
			// 3, and the width pattern below yields 4.
			Matcher speed = Pattern.compile("Speed ([0-9.]+).+").matcher(lnkSta);
			String speedResult;
			if (!speed.find()) {
				speedResult = "Cannot parse speed";
			} else {
				speedResult = "Speed : " + PcieSpeedToGeneration(Double.valueOf(speed.group(1)));
			}
			Matcher width = Pattern.compile("Width x([0-9]+)").matcher(lnkSta);
			String widthResult;
			if (!width.find()) {
				widthResult = "Cannot parse width";
			} else {
				widthResult = "Width : " + Integer.valueOf(width.group(1));
			}
			result.append(line).append("\n").append(speedResult).append("\n").append(widthResult).append("\n");
		}
		
		return result.toString();
	}

	/**
	 * Compares exactly against the standard per-lane rates: 2.5 gives 1 and 5 gives 2, up to 32,
	 * which gives 5. Any other value, such as 6.0, gives 0.
	 */
	private static int PcieSpeedToGeneration(Double speed) {
		if (2.5 == speed) {
			return 1;
		} else if (5 == speed) {
			return 2;
		} else if (8 == speed) {
			return 3;
		} else if (16 == speed) {
			return 4;
		} else if (32 == speed) {
			return 5;
		} else
			return 0;

	}

}
