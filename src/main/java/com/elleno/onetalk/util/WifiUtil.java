/*
 * Wraps one WifiManager to scan, list, join, forget and reconfigure Wi‑Fi networks, and to read
 * the DHCP-reported addresses of the current connection. Saved networks are looked up either by
 * quoted SSID or by the network id of the current connection, and both the connect path and the
 * IP-configuration paths start from such a lookup. Joining builds a WifiConfiguration from the
 * scan result's capabilities string, first removing any saved entry with the same SSID, then adds
 * and enables it. The DHCP and static-IP setters reach hidden configuration classes through
 * reflection and apply the change by re-adding the current configuration and cycling it off and
 * on.
 */
package com.elleno.onetalk.util;

import android.content.Context;
import android.net.LinkAddress;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WifiUtil {

    /**
     * Obtained once in the constructor and shared by every instance method; none of them re-fetch
     * the system service.
     */
    private WifiManager mWifiManager;

    /**
     * 初始化 WifiManager
     *
     * @param context 上下文
     */
    public WifiUtil(Context context) {
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * 判断 Wifi 是否可用
     * @return  enable//enable
     */
    public boolean isWifiEnable() {
        return mWifiManager.isWifiEnabled();
    }

    /**
     * 改变 Wifi
     * @param enabled enable//enable
     */
    public void setWifiStatus(boolean enabled) {
        mWifiManager.setWifiEnabled(enabled);
    }

    /**
     * 获取当前连接的 Wifi
     * @return 当前连接的 Wifi
     */
    public WifiInfo getConnectedWifi() {
        return mWifiManager.getConnectionInfo();
    }

    /**
     * 获得　配置好的网络
     * @return List<WifiConfiguration>
     */
    public List<WifiConfiguration> getNetsConfig(){
        List<WifiConfiguration> configurations = mWifiManager.getConfiguredNetworks();
        // Substituting an empty list lets both getConfig overloads iterate without a null check.
        return configurations == null ? new ArrayList<>() : configurations;
    }

    /**
     * 扫描可用的 Wifi
     */
    public void scanWifi() {
        // Only requests a scan; the results are read later through getWifiList.
        mWifiManager.startScan();
    }

    /**
     * 获取 wifi 列表
     *
     * @return wifi 列表
     */
    public List<ScanResult> getWifiList() {
        List<ScanResult> list = mWifiManager.getScanResults();
        /*
         *会调用 Comparator 中的 compare() 返回正数则交换，返回负数则保持不变,相反
         */
        Collections.sort(list, new Comparator<ScanResult>() {
            @Override
            public int compare(ScanResult a, ScanResult b) {
                // Sorts strongest first; with levels -40 and -70, compare(-40, -70) returns -30,
                // so -40 stays ahead.
                return b.level - a.level;   //按照 Wifi的信号 从强到弱
            }
        });
        return list;
    }

    /**
     * 获取wifi信号强度
     *
     * @param rssi     WifiInfo.getRssi();
     * @param numLevels 将其划分成几级，比如0~5，numLevels = 5 like 0~4
     * @return 返回值范围 [ 0, numLevels-1 ]
     */
    public int getWifiStrength(int rssi, int numLevels) {
        return WifiManager.calculateSignalLevel(rssi,numLevels);
    }

    /**
     * 根据 Wifi 信息获取加密类型
     *
     * @param capabilities  Wifi 信息
     * @return 加密类型
     */
    public int getWifiEncryptType(String capabilities) {
        if(TextUtils.isEmpty(capabilities)){
            return -1;
        }else {
            // Checks run in this order; for example "[WEP][ESS]" yields 3, "[ESS]" yields 4, and a
            // string containing "WPA2" also contains "WPA", so it satisfies the first test and
            // yields 0.
            return capabilities.contains("WPA") && capabilities.contains("WPA2") ? 0
                    : capabilities.contains("WPA2") ? 1
                    : capabilities.contains("WPA") ? 2
                    : capabilities.contains("WEP") ? 3 : 4;
        }
    }

    /**
     * 根据wifi信息获取相应的WifiConfiguration
     * @return WifiConfiguration
     */
    public WifiConfiguration getConfig(String ssid) {
        // Wraps a bare SSID in quotes so it compares equal to the quoted form kept in saved
        // configurations, such as the one createWifiInfo builds; an SSID already quoted is left as
        // is.
        if(!(ssid.startsWith("\"") && ssid.endsWith("\""))){
            ssid = "\"" + ssid + "\"";
        }
        for(WifiConfiguration config : getNetsConfig()){
            if(config.SSID.equals(ssid)){
                return config;
            }
        }
        return null;
    }

    /**
     * 根据wifi信息获取相应的WifiConfiguration
     * @return WifiConfiguration
     */
    public WifiConfiguration getConfig() {
        // Uses the network id of the current connection; the method returns null when no saved
        // configuration carries that id.
        int id = getConnectedWifi().getNetworkId();
        for(WifiConfiguration config : getNetsConfig()){
            if(config.networkId == id){
                return config;
            }
        }
        return null;
    }

    private WifiConfiguration createWifiInfo(String SSID, String Password, String Capabilities) {

        WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.allowedAuthAlgorithms.clear();
        wifiConfig.allowedGroupCiphers.clear();
        wifiConfig.allowedKeyManagement.clear();
        wifiConfig.allowedPairwiseCiphers.clear();
        wifiConfig.allowedProtocols.clear();

        //formated with quotes
        wifiConfig.SSID = SSID.startsWith("\"") && SSID.endsWith("\"") ?
                SSID :
                ("\"" + SSID + "\"");
        // Any saved entry with the same SSID is removed and the change saved before the new
        // configuration is returned, so connect adds a fresh entry instead of leaving two with one
        // name.
        WifiConfiguration temp = getConfig(wifiConfig.SSID);
        if(temp != null){
            mWifiManager.removeNetwork(temp.networkId);
            mWifiManager.saveConfiguration();
        }

        //According to the type of encryption set parameters.
        int type = getWifiEncryptType(Capabilities);

        // Types 0 to 2 share the WPA-PSK setup with both TKIP and CCMP allowed, 3 uses the
        // password as WEP key 0, and 4 sets no key; -1, from empty capabilities, matches no case
        // and leaves the key-management set cleared.
        switch (type) {
            case 0://WPA/WPA2
            case 1://WPA2
            case 2://WPA
                // The passphrase is stored inside quotes, the form WifiConfiguration uses for a
                // plain-text key.
                wifiConfig.preSharedKey = "\"" + Password + "\"";
                wifiConfig.hiddenSSID = true;
                wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                wifiConfig.status = WifiConfiguration.Status.ENABLED;
                break;
            case 3://WEP
                wifiConfig.hiddenSSID = true;
                wifiConfig.wepKeys[0] = "\"" + Password + "\"";
                wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                wifiConfig.wepTxKeyIndex = 0;
                break;
            case 4://NOPASS
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
        }

        return wifiConfig;
    }

    /**
     * 连接wifi
     * @param addId networkId
     * @return result
     */
    public boolean enableNetwork(int addId){
        return mWifiManager.enableNetwork(addId,true);
    }

    /**
     * 连接wifi
     * @param SSID Wifi 名字
     * @param Password Wifi 密码
     * @param Capabilities Wifi 信息 {@link android.net.wifi.ScanResult#capabilities}
     * @return result
     */
    public boolean connect(String SSID, String Password, String Capabilities) {
        // addNetwork returns -1 on failure, and the && then skips enableNetwork so nothing is
        // enabled.
        int addId = mWifiManager.addNetwork(createWifiInfo(SSID,Password,Capabilities));
        return addId != -1 && enableNetwork(addId);
    }

     /**
     * 断开连接wifi
     * @return result
     */
    public boolean disconnect(int addId) {
        //disconnect current wifi;
        return mWifiManager.disconnect() && mWifiManager.disableNetwork(addId);
    }

    /**
     * 重新连接
     * @return result
     */
    public boolean reconnect(){
        return mWifiManager.reconnect();
    }

    /**
     * 移除
     * @param SSID wifi ssid
     */
    public void removeNetwork(String SSID){
        // Resolves the SSID to a saved network id; when nothing is saved under that name this does
        // nothing.
        WifiConfiguration configuration = getConfig(SSID);
        if(configuration != null){
            removeNetwork(configuration.networkId);
        }
    }

    /**
     * 移除
     * @param networkID network id
     * @return result
     */
    public boolean removeNetwork(int networkID){
        return mWifiManager.removeNetwork(networkID);
    }

    public boolean isStaticIP(){
        // A zero lease duration in the DHCP info is taken to mean the address was not leased by
        // DHCP.
        return mWifiManager.getDhcpInfo().leaseDuration == 0;
    }

    public String getIpAddress() {
        int ip = mWifiManager.getDhcpInfo().ipAddress;
        // The DhcpInfo integers hold the address with its first octet in the low byte, which
        // int2ip unpacks.
        return int2ip(ip);
    }

    public String getNetMask() {
        int mask = mWifiManager.getDhcpInfo().netmask;
        return int2ip(mask);
    }

    public String getGateway() {
        int gateway = mWifiManager.getDhcpInfo().gateway;
        return int2ip(gateway);
    }

    public String getDNS1() {
        int dns1 = mWifiManager.getDhcpInfo().dns1;
        return int2ip(dns1);
    }

    public String getDNS2() {
        int dns2 = mWifiManager.getDhcpInfo().dns2;
        return int2ip(dns2);
    }

    private String int2ip(int i) {
        return (i & 0xFF) + "." +
                ((i >> 8) & 0xFF) + "." +
                ((i >> 16) & 0xFF) + "." +
                (i >> 24 & 0xFF);
    }

    public void setDHCPConfig() {
        try {
            //get the current wifi configuration
            WifiConfiguration configuration = getConfig();
            if(configuration == null){
                return;
            }
            String className = "android.net.IpConfiguration$IpAssignment";
            Class<?> ipAssignment = Class.forName(className);
            // IpAssignment is reached by name through reflection, so its DHCP constant is looked
            // up by name too; any failure in these steps lands in the catch below and the method
            // quietly does nothing.
            Object[] args = new Object[]{Enum.valueOf((Class<Enum>) ipAssignment, "DHCP")};
            Method setIpAssignment = configuration.getClass().getDeclaredMethod("setIpAssignment", ipAssignment);
            setIpAssignment.invoke(configuration, args);

            // Apply the updated configuration and reconnect
            int netId = mWifiManager.addNetwork(configuration);
            // Disabling and then enabling the network, with other networks disabled by the second
            // argument, makes the connection come up again under the new IP assignment.
            mWifiManager.disableNetwork(netId);
            mWifiManager.enableNetwork(netId, true);

        } catch (Exception e) {
        }
    }

    /**
     * @param IP ip address
     * @param mask  submask
     * @param gateway gateway
     * @param dns1  dns
     * @param dns2  dns
     * @return result
     */
    public boolean setStaticIpConfig(String IP, String mask, String gateway, String dns1, String dns2) {
        try {
            InetAddress inetAddress = InetAddress.getByName(IP);
            // Accepts either a dotted mask or a bare prefix length; input the pattern rejects
            // becomes a prefix of 0.
            int prefix = submaskStr2PrefixLen(mask);
            InetAddress gatewayAddress = InetAddress.getByName(gateway);
            // An empty DNS string is skipped here and later not added to the server list.
            InetAddress d1 = TextUtils.isEmpty(dns1 )? null: InetAddress.getByName(dns1);
            InetAddress d2 = TextUtils.isEmpty(dns2)?null:InetAddress.getByName(dns2);

            //Create a linkAddress that parameter is address and prefixLength
            Class[] mParamsClass = new Class[2];
            mParamsClass[0] = InetAddress.class;
            mParamsClass[1] = int.class;
            // LinkAddress is built through its (InetAddress, int) constructor found by reflection,
            // pairing the address with the computed prefix.
            Constructor constructor = Class.forName("android.net.LinkAddress").getConstructor(mParamsClass);
            if(constructor == null){
                return false;
            }

            Object[] mParams = new Object[2];
            mParams[0] = inetAddress;
            mParams[1] = prefix;
            //a constructor interface for LinkAddress, then construct the instance
            LinkAddress linkAddress = (LinkAddress) constructor.newInstance(mParams);

            //get StaticIpConfiguration method and fields
            Class<?> staticIpCfgClazz =Class.forName("android.net.StaticIpConfiguration");
            Object staticIpCfg = staticIpCfgClazz.newInstance();
            Field f;
            f = staticIpCfgClazz.getField("ipAddress");
            Field mIpAddress = f;
            f = staticIpCfgClazz.getField("gateway");
            Field mGateway = f;
            f = staticIpCfgClazz.getField("dnsServers");
            Field mDnses = f;
            mIpAddress.set(staticIpCfg, linkAddress);
            mGateway.set(staticIpCfg, gatewayAddress);
            // The static configuration's own DNS list is filled in place, so up to two servers are
            // added in the order dns1, dns2.
            ArrayList<InetAddress> col = (ArrayList<InetAddress>)mDnses.get(staticIpCfg);
            if(d1!=null){
                col.add(d1);
            }
            if(d2!=null){
                col.add(d2);
            }

            WifiConfiguration wc = getConfig();
            if(wc == null){
                return false;
            }

            Class<?> ipAssignmentClazz = Class.forName("android.net.IpConfiguration$IpAssignment");
            // The configuration is switched to STATIC before the static settings are attached,
            // then applied by the same add, disable and enable sequence as setDHCPConfig.
            Object[] params = new Object[] { Enum.valueOf((Class<Enum>) ipAssignmentClazz, "STATIC") };
            Method setIpAssignment = wc.getClass().getDeclaredMethod("setIpAssignment", ipAssignmentClazz);
            setIpAssignment.invoke(wc, params);
            if(wc.getClass() == null){
                return false;
            }
            Method m = wc.getClass().getDeclaredMethod("setStaticIpConfiguration", staticIpCfg.getClass());
            m.invoke(wc, staticIpCfg);

            int netId = mWifiManager.addNetwork(wc);
            mWifiManager.disableNetwork(netId);
            return mWifiManager.enableNetwork(netId, true);
        } catch (Exception e) {
            // Any parsing or reflection failure, including an unresolvable address string, makes
            // the whole call return false.
            return false;
        }
    }

    private int submaskStr2PrefixLen(String netmask) {
        // The first alternative matches four dot-separated octets of 0 to 255, the second a bare
        // number from 0 to 32.
        Pattern pattern = Pattern.compile("(^((\\d|[01]?\\d\\d|2[0-4]\\d|25[0-5])\\.){3}(\\d|[01]?\\d\\d|2[0-4]\\d|25[0-5])$)|^(\\d|[1-2]\\d|3[0-2])$");
        Matcher m = pattern.matcher(netmask);
        if (m != null && !m.matches()) {
            return 0;
        }

        // mask given directly as a prefix length, e.g. "24"
        if (!netmask.contains(".")) {
            // A bare value like "24" is already the prefix length.
            return Integer.parseInt(netmask);
        }

        String[] ipSegment = netmask.split("\\.");
        int prefixLen = 0;
        int temp = 0;
        for (int x=0; x<ipSegment.length; x++) {
            temp = Integer.parseInt(ipSegment[x]);
            String binStr =  Integer.toBinaryString(temp);
            String resStr =  new StringBuffer(binStr).reverse().toString();
            int  i = 0;
            for(int j = 0; j < resStr.length(); j++){
                // indexOf jumps to the next '1', and the loop's j++ then moves past it, so each
                // set bit is counted once; an octet of 0 has binary "0" and counts nothing.
                j = resStr.indexOf("1", j);
                if(j==-1){
                    break;
                }
                i=i+1;
            }
            prefixLen = prefixLen+i;
        }
        return prefixLen;
    }
}
