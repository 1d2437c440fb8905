package com.elleno.onetalk.util;

import android.app.ActivityManager;
import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * 设备硬件信息：内存、CPU核数及最高频率
 */
public class HardwareInfoUtil {

    /** 总内存（字节），取不到时为0 */
    public static long getTotalMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return 0;
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        return info.totalMem;
    }

    /** CPU核数 */
    public static int getNumCores() {
        File[] cpus = new File("/sys/devices/system/cpu/").listFiles();
        int count = 0;
        if (cpus != null) {
            for (File cpu : cpus) {
                if (cpu.getName().matches("cpu[0-9]+")) count++;
            }
        }
        return count > 0 ? count : Runtime.getRuntime().availableProcessors();
    }

    /** 各核最高频率中的最大值（kHz），取不到时为0 */
    public static int getMaxCpuFreq() {
        int max = 0;
        for (int i = 0; i < getNumCores(); i++) {
            File file = new File("/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq");
            if (!file.canRead()) continue;
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String line = reader.readLine();
                if (line != null) max = Math.max(max, Integer.parseInt(line.trim()));
            } catch (Exception ignored) {
            }
        }
        return max;
    }
}
