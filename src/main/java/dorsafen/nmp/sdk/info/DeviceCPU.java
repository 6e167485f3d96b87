package dorsafen.nmp.sdk.info;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Pattern;

import dorsafen.nmp.sdk.NMPLog;

/**
 * Reads core count, maximum frequency in GHz and neon support from procfs and sysfs; populateInfo
 * must run before the fields hold real values.
 */
public class DeviceCPU {
	
	public int cores;
	public float frequency;
	public boolean neon;

	private String mCpuInfoPath = "/proc/cpuinfo";
	private String mCpuMaxFrequency = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
	private String mSysDevicesCpuDir = "/sys/devices/system/cpu/";

	/**
	 * Both flags are fixed when the object is built; either one makes getCpuNeon report false.
	 */
	private boolean mOS_ARCH_i686 = System.getProperty("os.arch").contentEquals("i686");
	private boolean mOS_ARCH_x86 = System.getProperty("os.arch").contains("x86");

	private static final String TAG = "DeviceCPU";

	public DeviceCPU() {
		this.cores=1;
		this.frequency=0;
		this.neon = false;
	}

	public String toString(){
        return  "DeviceCPU : \n" +
                "cores : '" +this.cores+ "'\n" +
                "frequency : '" +this.frequency+ "'\n" +
                 "neon : '" +this.neon+ "'\n";

	}

	public String toJSONString(){
		return "{"
                +"\"cores\":" + cores +","
                +"\"frequency\":" + frequency +","
                +"\"neon\":" + neon
                +"}";
	}

	/**
	 * Reads the cpu info and fills in cores, frequency and neon support.
	 */
	public void populateInfo(){
        String cpuInfo = readCPUinfo(mCpuInfoPath);
		cores = getCpuCores(cpuInfo);
        // The sysfs value is in kHz, so dividing by 1000000 gives GHz, e.g. 1500000 becomes 1.5; a
        // missing or unparsable file gives 0.
        frequency = (float)getCpuFrequency(mCpuMaxFrequency)/1000000;
		neon = getCpuNeon(cpuInfo);
	}

	/**
	 * Reads provided path and returns the whole file as a string.
	 * @param  filePath  A path of the cpu info.
	 */
	private String readCPUinfo(String filePath) {
		// Stays empty when the file is absent or unreadable, so later field lookups return null.
		String cpuInfo = "";

		File cpuInfoFile = new File(filePath);
		if (cpuInfoFile.exists()) {
			try {
				BufferedReader br = new BufferedReader(new FileReader(new File(filePath)));
				String aLine;
				while ((aLine = br.readLine()) != null) {
					cpuInfo += aLine + "\n";
				}
				br.close();
			} catch (IOException ex) {
				NMPLog.e(TAG," io exception-->> " + ex.toString() + ", please check... ");
			}
		}

		return cpuInfo;
	}

	/**
	 * Retrives cores number either from the cpu info file or from the file system.
	 * @param  cpuInfo  A cpu info string.
	 */
	private int getCpuCores(String cpuInfo){
		// Zero means no "cpu cores" field was found; a field that does not parse yields 1 and
		// skips the directory count.
		int retVal = getCpuPhysicalCores(cpuInfo);
		if(retVal == 0) retVal = getCpuLogicCores(mSysDevicesCpuDir);
		return retVal;
	}

	/**
	 * Retrives max cpu frequency.
	 * @param  filePathMax  A cpu frequency file path.
	 */
	private int getCpuFrequency(String filePathMax) {
		int retVal=0;
		int cpuFreq = 0;

		String maxFreq = "";

		File maxFreqFile = new File(filePathMax);
		if (maxFreqFile.exists()) {
			try {
				BufferedReader br = new BufferedReader(new FileReader(new File(filePathMax)));
				String aLine;
				while ((aLine = br.readLine()) != null) {
					maxFreq += aLine;
				}
				br.close();
			} catch (IOException ex) {
				NMPLog.e(TAG," io exception-->> " + ex.toString() + ", please check... ");

			}
		}
		
		// Lines are joined without separators, so a value spread over several lines would fail to
		// parse and leave the result at 0.
		if((maxFreq != null) && !maxFreq.isEmpty()){
			try {
				cpuFreq = Integer.parseInt(maxFreq);
				retVal=cpuFreq;
			} catch (NumberFormatException ex) {
				NMPLog.e(TAG," max frequency format exception, please check...-->> " + maxFreq);
				NMPLog.e(TAG, ex.getMessage());
			}
		}
		NMPLog.d(TAG," Frequency -->> " + cpuFreq);
		return retVal;
	}

	/**
	 * Checks if neon is supported.
	 * @param  cpuInfo  A cpu info string.
	 */
	private boolean getCpuNeon(String cpuInfo){
		NMPLog.v(TAG, "Enter");

		boolean retVal = false;

        String cpuArchitecture = getCPUInfoField(cpuInfo, "CPU architecture");
        String cpuFeature = getCPUInfoField(cpuInfo, "Features");

		// On x86 the answer is always false, whatever the architecture field says.
		if (mOS_ARCH_i686 || mOS_ARCH_x86) {
			if (cpuArchitecture != null) {
				if(cpuArchitecture.startsWith("7")){
					NMPLog.d(TAG, "Leave with x86 and v7... ");
					return false;
				}
				else{
					NMPLog.d(TAG, "Leave with x86 architecture... ");
					return false;
				}
			} else {
				NMPLog.e(TAG, "Leave with arch info is null ,x86 architecture... ");
				return false;
			}
		}
		else {

			if (cpuArchitecture == null) {
				NMPLog.e(TAG, "Leave with arch info is null, not x86 architecture... ");
				return false;
			}

			// Reaching here with the architecture present does not guarantee a "Features" line; a
			// missing one means no neon.
			retVal = cpuFeature != null && cpuFeature.contains("neon");
			NMPLog.v(TAG, "Leave with  " + retVal);

			return retVal;
		}
	}

	/**
	 * Returns a value of a given field.
	 * @param  cpuInfo  A cpu info string.
	 * @param  fieldName  A cpu info field name.
	 */
	private String getCPUInfoField(String cpuInfo,  String fieldName){
		String fieldPrefix;
		int fieldIdx;

		// try & find field in file data
		fieldPrefix = "\n" + fieldName + "\t: ";
		fieldIdx = cpuInfo.indexOf(fieldPrefix);

		if (fieldIdx < 0) {
			// try without the tab
			fieldPrefix = "\n" + fieldName + ": ";
			fieldIdx = cpuInfo.indexOf(fieldPrefix);
			if (fieldIdx < 0)	return null;
		}

		// cut found result - start after field name and search for end of line
		fieldIdx += fieldPrefix.length();
		// When the value is on the last line with no trailing newline, endIdx is -1 and substring
		// throws; text read by readCPUinfo always ends in a newline.
		int endIdx = cpuInfo.indexOf("\n", fieldIdx);

		// cut value & return in case of success
		return cpuInfo.substring(fieldIdx, endIdx);
	}

	/**
	 * Returns physical cpu cores.
	 * @param  cpuInfo  A cpu info string.
	 */
	private int getCpuPhysicalCores(String cpuInfo){
		int retVal = 0;
        String cpuCount = getCPUInfoField(cpuInfo,"cpu cores");
		NMPLog.d(TAG, "cpu cores -->> [" + cpuCount + "]");
		if((cpuCount != null) && !cpuCount.isEmpty()){
			try {
				retVal = Integer.parseInt(cpuCount);
			} catch (NumberFormatException ex) {
				NMPLog.e(TAG, " error cpu cores format -->> " + cpuCount);
				NMPLog.e(TAG, ex.getMessage());
				retVal=1;
			}
		}
		return retVal;
	}

	/**
	 * Returns logical cpu cores.
	 * @param  filePath  A cpu file path.
	 */
	private int getCpuLogicCores(String filePath){
		try {
			// Get directory containing CPU info
			File dir = new File(filePath);
			class CpuFilter implements FileFilter {
				@Override
				public boolean accept(File pathname) {
					// Check if filename is "cpu", followed by a number
					if(Pattern.matches("cpu[0-9]+", pathname.getName())) {
						return true;
					}
					return false;
				}
			}

			// Filter to only list the devices we care about
			File[] files = dir.listFiles(new CpuFilter());
            // listFiles returns null when the directory cannot be read; the resulting exception is
            // caught below and counts as 1 core.
            NMPLog.d(TAG,"Logic CPU Count: "+files.length);

			// Return the number of cores (virtual CPU devices)
			return files.length;

		} catch(Exception e) {
			// Print exception
			NMPLog.e(TAG, "CPU Count: Failed."+ e.getMessage());

			// Default to return 1 core
			return 1;
		}
	}
}
