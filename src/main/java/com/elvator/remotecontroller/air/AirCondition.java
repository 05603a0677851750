/*
 * Holds one air conditioner's full settings and turns them into remote-control output. A key press
 * goes to function(), which checks the key against feature.functionKeys, changes the matching
 * state field and returns a display string from getState(). Subclasses fill the shared feature
 * object and implement getAirStatus(), which encodes the current state as a string of '0', '1',
 * 'x' and 'y'. getRealWave() maps that string onto the pulse arrays in feature. traversal() sweeps
 * the modes, temperatures, wind settings and timers, and logs how many encoded states occur in a
 * list of captured codes.
 */
package com.elvator.remotecontroller.air;

import android.util.Log;

import com.elvator.remotecontroller.dao.KeyFunction;
import com.elvator.support.RCFusion;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 空调基类，存储当前设置下的空调状态
 * 提供方法得到空调状态，得到控制功能的空调码
 */
public abstract class AirCondition implements Serializable {

    /**
     * 空调起始码
     */
    public static final int AIR_START_CODE = 255;
    /**
     * 空调结束码
     */
    public static final int AIR_END_CODE = 10000;
    /**
     * 调试用
     */
    protected static final String TAG = "AIR";
    private static final long serialVersionUID = 100L;
    /**
     * Created with AirFeature's defaults and never replaced; subclasses set its fields. Its arrays
     * start null, so until they are set getRealWave adds nothing for them and function() rejects
     * every key.
     */
    protected final AirFeature feature = new AirFeature();
    /**
     * 空调版本
     */
    protected int version = 0;
    /**
     * 电源状态
     */
    protected boolean power = false;
    /**
     * 模式
     */
    protected Mode mode = Mode.cold;
    /**
     * 温度
     */
    protected int temperature = 26;
    /**
     * 风速
     */
    protected WindSpeed windSpeed = WindSpeed.auto;
    /**
     * 风向
     */
    protected WindDirection windDirect = WindDirection.auto;
    /**
     * 风向水平
     */
    protected boolean windHorizontal = false;
    /**
     * 风向垂直
     */
    protected boolean windVertical = false;
    /**
     * 睡眠状态
     */
    protected boolean sleep = false;
    /**
     * 灯光
     */
    protected boolean light = true;
    /**
     * 数显
     */
    protected boolean digital = false;
    /**
     * 定时状态
     */
    protected AirTimer timer = AirTimer.none;
    /**
     * 定时时长
     */
    protected int timerCount = 0;
    /**
     * 各个功能状态
     */
    protected boolean flash;
    protected boolean strong;
    protected boolean comfort;
    protected boolean wet;
    protected boolean silent;
    protected boolean saving;
    protected boolean hot;
    protected boolean anion;
    /**
     * 最后按下的功能键
     */
    protected KeyFunction fuctionKey;

    /**
     * Accepts ids in the half-open range [255, 10000): 255 and 9999 give true, while 254, 10000
     * and null give false.
     */
    public static boolean isAirCondition(Integer id) {
        if (id == null || id < AIR_START_CODE || id >= AIR_END_CODE) {
            return false;
        }
        return true;
    }

    /**
     * 将int数组追加至list中
     */
    private void addIntArray(List<Integer> mList, int[] iArray) {
        // A pulse segment that is not defined contributes nothing to the wave instead of failing.
        if (iArray == null) {
            return;
        }
        for (int mInt : iArray) {
            mList.add(mInt);
        }
    }

    /**
     * 判断空调是否支持此键，不支持则默认不接管功能键
     */
    private boolean isKeySupport(KeyFunction funcKey) {
        // With no supported keys at all, function() returns null for every key and leaves the
        // state unchanged.
        if (feature.functionKeys == null || feature.functionKeys.length == 0) {
            return false;
        }
        // The cancel-timer key has no entry of its own; it counts as supported whenever air_time
        // is listed.
        if (funcKey.equals(KeyFunction.air_time_off)) {
            funcKey = KeyFunction.air_time;
        }
        for (KeyFunction mKey : feature.functionKeys) {
            if (mKey.equals(funcKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断当前状态的码是否与原始数据中的某一条相互包含
     *
     * @param matchList 密集的二进制码
     * @return 成功返回true
     */
    private boolean isTraversalMatched(List<String> matchList, boolean verbose) {
        // Encodes the current state through the subclass, then compares it in RCFusion's compacted
        // form, which is also what the captured entries are compared against.
        String curOrigin = getAirStatus();
        String curCode = RCFusion.streamliningBinary(curOrigin);
        Log.d("DMRC", RCFusion.getHumanreadableBinary(curCode));
        if (verbose) {
            Log.d("DMRC", "---------------------------------------");
        }

        for (String match : matchList) {
            if (verbose) {
                Log.d("DMRC", RCFusion.getHumanreadableBinary(match));
            }
            // Containment in either direction counts as a match, so a captured code that is a
            // substring of the current one matches too. The loop stops at the first hit, so the
            // closing separator is only logged when nothing matched.
            if (match.contains(curCode) || curCode.contains(match)) {
                return true;
            }
        }
        if (verbose) {
            Log.d("DMRC", "---------------------------------------\n");
        }
        return false;
    }

    /**
     * 验证各项参数是否合法
     */
    private void verify() {
        // Temperature is clamped: with the default range 16–30, 35 becomes 30 and 10 becomes 16.
        if (temperature > feature.maxTemperature) {
            temperature = feature.maxTemperature;
        } else if (temperature < feature.minTemperature) {
            temperature = feature.minTemperature;
        }

        // The timer count wraps rather than clamps. With the defaults 0–24, 25 becomes 0 and -1
        // becomes 24, which makes repeated air_time presses cycle back to "cancelled".
        if (timerCount > feature.maxTimerCount) {
            timerCount = feature.minTimerCount;
        } else if (timerCount < feature.minTimerCount) {
            timerCount = feature.maxTimerCount;
        }
    }

    /**
     * 控制空调码
     *
     * @return 空调码
     */
    public abstract String getAirStatus();

    /**
     * 将可变参数转为数组(方便)
     */
    public int[] assignArray(int... iArray) {
        // Returns the varargs array itself, so subclasses can write assignArray(a, b, c) to build
        // the int[] pulse definitions in feature.
        return iArray;
    }

    /**
     * 处理按键功能，返回处理后的状态描述，不支持的键返回null
     */
    public String function(KeyFunction key) {
        // Unsupported keys return null without recording the key or touching any state.
        if (!isKeySupport(key)) {
            return null;
        }
        // Recorded before the state changes, so getFuctionKey() reports the last handled key.
        // traversal() sets the same field before each encoding.
        setFuctionKey(key);
        KeyFunction funKeyTmp = KeyFunction.air_time;
        // Any key except air_time clears the timer, so a timer setting survives only while
        // air_time is pressed repeatedly. air_time_off also goes through this branch.
        if (key != funKeyTmp) {
            setTimerCount(0);
            timer = AirTimer.none;
        }
        switch (key) {
            case power:
                setPower(!isPower());
                break;
            case mode:
                nextMode();
                break;
            case temp_up:
                setTemperature(getTemperature() + 1);
                break;
            case temp_down:
                setTemperature(getTemperature() - 1);
                break;
            case wind_amount:
                nextWindSpeed();
                break;
            case wind_direct:
            case wind_vertical:
                // When feature.windDirect is set, both keys step through WindDirection. Otherwise
                // they only toggle the vertical swing flag.
                if (isDirectWind()) {
                    nextWindDirection();
                } else {
                    setWindVertical(!isWindVertical());
                }
                break;
            case wind_horizontal:
                setWindHorizontal(!isWindHorizontal());
                break;
            case air_time: {
                // The increment goes through verify(), so with maxTimerCount 24 a count of 24 goes
                // to 25, wraps to 0 and the timer becomes none. A nonzero count gives an off-timer
                // while powered and an on-timer while off.
                setTimerCount(getTimerCount() + 1);
                if (getTimerCount() == 0) {
                    timer = AirTimer.none;
                } else {
                    if (power) {
                        timer = AirTimer.off;
                    } else {
                        timer = AirTimer.on;
                    }
                }
            }
            break;
            case air_time_off: {
                timer = AirTimer.none;
                setTimerCount(0);
                // Replaces the recorded air_time_off with air_time, so the last key reads as the
                // timer key with a zero count.
                setFuctionKey(funKeyTmp);
            }
            break;
            case air_comfort:
                setComfort(!isComfort());
                break;
            case air_super:
                setStrong(!isStrong());
                break;
            case air_wet:
                setWet(!isWet());
                break;
            case mute:
                setSilent(!isSilent());
                break;
            case air_power_saving:
                setSaving(!isSaving());
                break;
            case air_aid_hot:
                setHot(!isHot());
                break;
            case air_anion:
                setAnion(!isAnion());
                break;
            case air_flash_air:
                setFlash(!isFlash());
                break;
            case air_light:
                setLight(!isLight());
                break;
            case air_digital:
                setDigital(!isDigital());
                break;
            case air_sleep:
                setSleep(!isSleep());
                break;
            default:
                // Keys without a case here go to handleFunctionKey, which does nothing in this
                // class and can be overridden by subclasses.
                handleFunctionKey(key);
                break;
        }
        // The returned text reflects the state after the change, for example the new temperature
        // after temp_up.
        return getState(key);
    }

    public KeyFunction getFuctionKey() {
        return fuctionKey;
    }

    public int getMaxTemperature() {
        return feature.maxTemperature;
    }

    public int getMinTemperature() {
        return feature.minTemperature;
    }

    public Mode getMode() {
        return mode;
    }

    /**
     * 提示语
     */
    public String getPromptString(KeyFunction funcKey) {
        // Returns an empty prompt in this class; subclasses may override it.
        return "";
    }

    /**
     * 直接得到波形，用于发码
     */
    public List<Integer> getRealWave() {
        Log.d(TAG, "当前空调状态 " + toString());
        // getAirStatus() is called again here, so the wave always matches the current state.
        String code = getAirStatus();
        Log.d(TAG, "空调码 " + AirHelper.getHumanreadableBinary(code));

        // The wave is head, then one segment per code character, then tail. For example, "10x"
        // gives head + one + zero + interrup + tail. Characters other than 0, 1, x and y add
        // nothing.
        List<Integer> mWaveList = new ArrayList<Integer>();
        /* 起始码 */
        addIntArray(mWaveList, feature.head);
        for (int i = 0; i < code.length(); i++) {
            /* 0 */
            if (code.charAt(i) == '0') {
                addIntArray(mWaveList, feature.zero);
            }
            /* 1 */
            else if (code.charAt(i) == '1') {
                addIntArray(mWaveList, feature.one);
            }
            /* x 分段符 */
            else if (code.charAt(i) == 'x') {
                addIntArray(mWaveList, feature.interrup);
            }
            /* y 分隔符 */
            else if (code.charAt(i) == 'y') {
                addIntArray(mWaveList, feature.section);
            }
        }
        /* 结束码 */
        addIntArray(mWaveList, feature.tail);
        return mWaveList;
    }

    public String getState(KeyFunction function) {
        switch (function) {
            case air_time_off:
                return "已取消";
            case air_time:
                // A zero count reads as cancelled whatever the power state.
                if (getTimerCount() == 0) {
                    return "定时取消";
                }
                // Minutes equal step × count, using the power state at call time. For example,
                // count 3 while powered with offTimerStep 30 gives "定时关90分钟".
                if (power) {
                    return "定时关" + String.valueOf(feature.offTimerStep * timerCount) + "分钟";
                } else {
                    return "定时开" + String.valueOf(feature.onTimerStep * timerCount) + "分钟";
                }
            case power:
                if (isPower()) {
                    return "开";
                }
                return "关";
            case temp_up:
                return String.valueOf(temperature);
            case temp_down:
                return String.valueOf(temperature);
            case wind_amount:
                return windSpeed.getName();
            case wind_direct:
            case wind_vertical:
                // Mirrors the branch in function(): a direction name when directions are
                // switchable, otherwise the vertical swing flag as on or off.
                if (isDirectWind()) {
                    return windDirect.getName();
                }
                if (isWindVertical()) {
                    return "开";
                }
                return "关";
            case wind_horizontal:
                if (isWindHorizontal()) {
                    return "开";
                }
                return "关";
            case air_anion:
                if (isAnion()) {
                    return "开";
                }
                return "关";
            case air_comfort:
                if (isComfort()) {
                    return "开";
                }
                return "关";
            case air_super:
                if (isStrong()) {
                    return "开";
                }
                return "关";
            case air_wet:
                if (isWet()) {
                    return "开";
                }
                return "关";
            case air_power_saving:
                if (isSaving()) {
                    return "开";
                }
                return "关";
            case air_aid_hot:
                if (isHot()) {
                    return "开";
                }
                return "关";
            case air_flash_air:
                if (isFlash()) {
                    return "开";
                }
                return "关";
            case air_light:
                if (isLight()) {
                    return "开";
                }
                return "关";
            case air_digital:
                if (isDigital()) {
                    return "开";
                }
                return "关";
            case mute:
                if (isSilent()) {
                    return "开";
                }
                return "关";
            case air_sleep:
                if (isSleep()) {
                    return "开";
                }
                return "关";
            case mode:
                return mode.getName();
            // Keys without a state text, including those handled by handleFunctionKey, produce an
            // empty string.
            default:
                return "";
        }
    }

    /**
     * 型号支持的功能键
     */
    public KeyFunction[] getSupportKeys() {
        // The feature array itself is returned, so changing its elements changes which keys
        // isKeySupport accepts.
        return feature.functionKeys;
    }

    public int getTemperature() {
        return temperature;
    }

    public int getTimerCount() {
        return timerCount;
    }

    public int getVersion() {
        return version;
    }

    public WindDirection getWindDirect() {
        return windDirect;
    }

    public WindSpeed getWindSpeed() {
        return windSpeed;
    }

    /**
     * 功能键可扩展处理
     */
    public void handleFunctionKey(KeyFunction key) {
    }

    public boolean isAnion() {
        return anion;
    }

    public boolean isComfort() {
        return comfort;
    }

    public boolean isDigital() {
        return digital;
    }

    /**
     * 判断风向是否是可切换档位的DirectWind
     */
    public boolean isDirectWind() {
        // A fixed model property taken from feature, not a state that keys change.
        return feature.windDirect;
    }

    public boolean isFlash() {
        return flash;
    }

    public boolean isHot() {
        return hot;
    }

    public boolean isLight() {
        return light;
    }

    public boolean isPower() {
        return power;
    }

    public boolean isSaving() {
        return saving;
    }

    public boolean isSilent() {
        return silent;
    }

    public boolean isSleep() {
        return sleep;
    }

    public boolean isStrong() {
        return strong;
    }

    public boolean isWet() {
        return wet;
    }

    public boolean isWindHorizontal() {
        return windHorizontal;
    }

    public boolean isWindVertical() {
        return windVertical;
    }

    /**
     * Cycles in declaration order, auto → cold → hot → wind → wet → auto.
     */
    public void nextMode() {
        int index = mode.ordinal();
        mode = Mode.values()[(index + 1) % Mode.values().length];
    }

    /**
     * Cycles auto → up → mid → down → auto.
     */
    public void nextWindDirection() {
        int index = windDirect.ordinal();
        windDirect = WindDirection.values()[(index + 1) % WindDirection.values().length];
    }

    /**
     * Cycles auto → level1 → level2 → level3 → auto.
     */
    public void nextWindSpeed() {
        int index = windSpeed.ordinal();
        windSpeed = WindSpeed.values()[(index + 1) % WindSpeed.values().length];
    }

    public void setAnion(boolean anion) {
        this.anion = anion;
    }

    public void setComfort(boolean comfort) {
        this.comfort = comfort;
    }

    public void setDigital(boolean digital) {
        this.digital = digital;
    }

    public void setFlash(boolean flash) {
        this.flash = flash;
    }

    public void setFuctionKey(KeyFunction fuctionKey) {
        this.fuctionKey = fuctionKey;
    }

    public void setHot(boolean hot) {
        this.hot = hot;
    }

    public void setLight(boolean light) {
        this.light = light;
    }

    /**
     * Assigns the value directly, with no range check or key recording.
     */
    public void setMode(Mode mode) {
        this.mode = mode;
    }

    /**
     * 设置电源是否开关
     */
    public void setPower(boolean power) {
        this.power = power;
    }

    public void setSaving(boolean saving) {
        this.saving = saving;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public void setSleep(boolean sleep) {
        this.sleep = sleep;
    }

    public void setStrong(boolean strong) {
        this.strong = strong;
    }

    /**
     * verify() also brings timerCount back into its range, not only the temperature.
     */
    public void setTemperature(int temperature) {
        this.temperature = temperature;
        verify();
    }

    /**
     * Out-of-range values wrap as described in verify(). function() and traversal() rely on this
     * for cycling.
     */
    public void setTimerCount(int timerCount) {
        this.timerCount = timerCount;
        verify();
    }

    public void setWet(boolean wet) {
        this.wet = wet;
    }

    public void setWindHorizontal(boolean windHorizontal) {
        this.windHorizontal = windHorizontal;
    }

    public void setWindSpeed(WindSpeed windSpeed) {
        this.windSpeed = windSpeed;
    }

    public void setWindVertical(boolean windVertical) {
        this.windVertical = windVertical;
    }

    @Override
    public String toString() {
        // getRealWave() logs this text before encoding.
        return "AirCondition [" + "  version=" + version
                + ", power=" + power + ", mode=" + mode + ", temperature=" + temperature
                + ", windSpeed=" + windSpeed + ", windDirect=" + windDirect
                + ", windHorizontal=" + windHorizontal + ", windVertical=" + windVertical
                + ", sleep=" + sleep + ", light=" + light + ", digital=" + digital
                + ", timer=" + timer + ", timerCount=" + timerCount + ", flash=" + flash
                + ", strong=" + strong + ", comfort=" + comfort + ", wet=" + wet
                + ", silent=" + silent + ", saving=" + saving + ", hot=" + hot
                + ", anion=" + anion + ", fuctionKey=" + fuctionKey + "]";
    }

    /**
     * 遍历各项状态与原始数据比对，判断此空调控制范围
     * 同时判断是否支持定时开关机
     */
    public void traversal(List<String> originList) {

        // The sweep overwrites the current state and does not restore it. Afterwards mode is cold,
        // temperature is 30, and speed and direction are auto. If timers were tested, power is
        // false, timer is on and timerCount ends one past the last tested step.
        power = true;
        temperature = 26;

        fuctionKey = KeyFunction.mode;
        int sTotal = 0;
        int sMatchCount = 0;

        // The loop variable shadows the field, which is why the field is written through
        // this.mode.
        for (Mode mode : Mode.values()) {
            this.mode = mode;
            if (isTraversalMatched(originList, false)) {
                sMatchCount++;
            } else {
                Log.d("DMRC", "[x]模式 " + this.mode + " 不支持");
            }
            sTotal++;
        }

        Log.d("DMRC", "模式调控 符合" + sMatchCount + "/" + sTotal);

        mode = Mode.cold;
        // Each temperature from min to max is tried once. With 16–30 that is 15 values, and
        // tmpTotal ends at 15.
        temperature = feature.minTemperature;

        int tmpTotal = 0;
        int tmpMatchCount = 0;
        while (temperature <= feature.maxTemperature) {
            fuctionKey = KeyFunction.temp_up;
            // A temperature counts as matched if its encoding under either temp_up or temp_down
            // matches. temp_down is tried only when temp_up fails, so each temperature counts at
            // most once.
            if (isTraversalMatched(originList, false)) {
                tmpMatchCount++;
            } else {
                fuctionKey = KeyFunction.temp_down;
                if (isTraversalMatched(originList, false)) {
                    tmpMatchCount++;
                } else {
                    Log.d("DMRC", "[x]温度 " + temperature + " 不支持");
                }
            }
            tmpTotal++;
            temperature++;
        }
        Log.d("DMRC", "温度调节 符合" + tmpMatchCount + "/" + tmpTotal);

        // Assigned directly, bypassing verify(), so wind speeds are encoded at 30 degrees in cold
        // mode even if the model's maximum is lower.
        temperature = 30;
        mode = Mode.cold;
        sTotal = 0;
        sMatchCount = 0;
        fuctionKey = KeyFunction.wind_amount;
        for (WindSpeed wind : WindSpeed.values()) {
            this.windSpeed = wind;
            if (isTraversalMatched(originList, false)) {
                sMatchCount++;
            } else {
                Log.d("DMRC", "[x]风速 " + windSpeed.name + " 不支持");
            }
            sTotal++;
        }
        Log.d("DMRC", "风速调节 符合" + sMatchCount + "/" + sTotal);
        windSpeed = WindSpeed.auto;

        // Directions are swept only for models whose direction is switchable. Other models leave
        // windDirect at auto.
        if (feature.windDirect) {
            fuctionKey = KeyFunction.wind_direct;
            sTotal = 0;
            sMatchCount = 0;
            for (WindDirection wind : WindDirection.values()) {
                this.windDirect = wind;
                if (isTraversalMatched(originList, false)) {
                    sMatchCount++;
                } else {
                    Log.d("DMRC", "[x]风向 " + windDirect.name + " 不支持");
                }
                sTotal++;
            }
            Log.d("DMRC", "风向调节 符合" + sMatchCount + "/" + sTotal);
        }
        windDirect = WindDirection.auto;

        KeyFunction offFuncKeyTmp = KeyFunction.air_time;
        // Timers are swept only when air_time is supported, the same check function() uses.
        if (isKeySupport(offFuncKeyTmp)) {
            // power is still true from the start of the sweep, which matches an off-timer as
            // function() would produce it.
            timer = AirTimer.off;
            fuctionKey = offFuncKeyTmp;
            /* 定时档数最多遍历12档 */
            int d = feature.maxTimerCount;
            if (d > 12) {
                d = 12;
            }
            // Counts are assigned directly, bypassing verify(), so there is no wrapping during the
            // sweep.
            timerCount = 1;
            tmpTotal = 0;
            tmpMatchCount = 0;
            while (timerCount <= d) {
                if (isTraversalMatched(originList, false)) {
                    tmpMatchCount++;
                } else {
                    Log.d("DMRC", "[x]定时关机 " + timerCount + " 不支持");
                }
                timerCount++;
                tmpTotal++;
            }
            Log.d("DMRC", "定时关机 符合" + tmpMatchCount + "/" + tmpTotal);

            timer = AirTimer.on;
            // Switching power off makes this pass match an on-timer, the combination function()
            // produces when air_time is pressed while the unit is off.
            power = false;
            fuctionKey = KeyFunction.air_time;

            timerCount = 1;
            tmpTotal = 0;
            tmpMatchCount = 0;
            while (timerCount <= d) {
                if (isTraversalMatched(originList, false)) {
                    tmpMatchCount++;
                } else {
                    Log.d("DMRC", "[x]定时开机 " + timerCount + " 不支持");
                }
                timerCount++;
                tmpTotal++;
            }
            Log.d("DMRC", "定时开机 符合" + tmpMatchCount + "/" + tmpTotal);
        }
    }

    /**
     * 模式定义
     */
    public enum Mode {
        /**
         * Declaration order sets both the nextMode() cycle and the traversal order. The names are
         * the display texts returned by getState().
         */
        auto("自动"), cold("制冷"), hot("制热"), wind("通风"), wet("除湿");

        private final String name;

        Mode(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * 风速定义
     */
    public enum WindSpeed {
        /**
         * Declaration order sets the nextWindSpeed() cycle. traversal() reads the name field
         * directly for its log lines.
         */
        auto("自动"), level1("一级"), level2("二级"), level3("三级");

        private final String name;

        WindSpeed(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

    }

    /**
     * 风向定义
     */
    public enum WindDirection {
        /**
         * Declaration order sets the nextWindDirection() cycle. These are used only when
         * feature.windDirect is set.
         */
        auto("自动"), up("上"), mid("中"), down("下");

        private final String name;

        WindDirection(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * 定时定义
     */
    public enum AirTimer {
        /**
         * function() chooses between on and off from the power state when the timer count becomes
         * nonzero, and resets to none on any other key.
         */
        none("无"), on("定时开机"), off("定时关机");

        private final String name;

        AirTimer(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

    }

    /**
     * 空调各个参数控制以及数据集合
     */
    public static class AirFeature implements Serializable {
        /**
         * 起始码，默认为空
         */
        public int[] head;
        /**
         * 结束码，默认为空
         */
        public int[] tail;
        /**
         * 0定义，默认为空
         */
        public int[] zero;
        /**
         * 1定义，默认为空
         */
        public int[] one;
        /**
         * 分段定义，默认为空
         */
        public int[] interrup;
        /**
         * 分隔定义，默认为空
         */
        public int[] section;
        /**
         * 型号支持的功能键，默认为空，即不支持任何功能键
         */
        public KeyFunction[] functionKeys;
        /**
         * 本机版本控制
         */
        public int version = 0;
        /**
         * 空调最低温度
         */
        public int minTemperature = 16;
        /**
         * 空调最高温度
         */
        public int maxTemperature = 30;
        /**
         * 最小定时时长
         */
        public int minTimerCount = 0;
        /**
         * 最大定时时长
         */
        public int maxTimerCount = 24;
        /**
         * 风向是否是可切换档位的DirectWind
         */
        public boolean windDirect = false;
        /**
         * 开机时每递增1定时长所增加的分钟数
         */
        public int onTimerStep = 30;
        /**
         * 关机时每递增1定时长所增加的分钟数
         */
        public int offTimerStep = 30;
    }

}
