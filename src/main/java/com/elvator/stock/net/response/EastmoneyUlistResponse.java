package com.elvator.stock.net.response;

import java.util.List;

/**
 * ulist 批量行情接口响应，价格字段为乘以市场倍数后的整数，涨跌幅、换手率乘以100
 */
public class EastmoneyUlistResponse {
    private int rc;
    private UlistData data;

    public boolean isSuccess() {
        return rc == 0;
    }

    public int getRc() {
        return rc;
    }

    public void setRc(int rc) {
        this.rc = rc;
    }

    public UlistData getData() {
        return data;
    }

    public void setData(UlistData data) {
        this.data = data;
    }

    public static class UlistData {
        private int total;
        private List<SecurityInfo> diff;

        public int getTotal() {
            return total;
        }

        public void setTotal(int total) {
            this.total = total;
        }

        public List<SecurityInfo> getDiff() {
            return diff;
        }

        public void setDiff(List<SecurityInfo> diff) {
            this.diff = diff;
        }
    }

    /**
     * 单只证券：f2 最新价，f3 涨跌幅，f4 涨跌额，f5 成交量（手），f6 成交额（元），f8 换手率，
     * f12 代码，f13 市场，f14 名称，f352 均价；停牌等无数据时为 "-"
     */
    public static class SecurityInfo {
        private String f2;
        private String f3;
        private String f4;
        private String f5;
        private String f6;
        private String f8;
        private String f12;
        private String f13;
        private String f14;
        private String f352;

        public String getF2() {
            return f2;
        }

        public void setF2(String f2) {
            this.f2 = f2;
        }

        public String getF3() {
            return f3;
        }

        public void setF3(String f3) {
            this.f3 = f3;
        }

        public String getF4() {
            return f4;
        }

        public void setF4(String f4) {
            this.f4 = f4;
        }

        public void setF5(String f5) {
            this.f5 = f5;
        }

        /** 成交额，"-" 时为 0 */
        public float getF6() {
            return parse(f6);
        }

        public void setF6(String f6) {
            this.f6 = f6;
        }

        public String getF8() {
            return f8;
        }

        public void setF8(String f8) {
            this.f8 = f8;
        }

        public String getF12() {
            return f12;
        }

        public void setF12(String f12) {
            this.f12 = f12;
        }

        public String getF13() {
            return f13;
        }

        public void setF13(String f13) {
            this.f13 = f13;
        }

        public String getF14() {
            return f14;
        }

        public void setF14(String f14) {
            this.f14 = f14;
        }

        public String getF352() {
            return f352;
        }

        public void setF352(String f352) {
            this.f352 = f352;
        }

        /** 成交量（手）以万为单位，如 "12.346万"；无数据时为 "-" */
        public String getVolumeInLots() {
            try {
                return String.format("%.3f万", Double.parseDouble(f5) / 10000);
            } catch (Exception e) {
                return "-";
            }
        }

        /** 涨跌幅，f3 除以100，如 "1.23%"；无数据时为 "-" */
        public String getPriceChangePercent() {
            try {
                return String.format("%.2f%%", Double.parseDouble(f3) / 100);
            } catch (Exception e) {
                return "-";
            }
        }

        private static float parse(String value) {
            try {
                return Float.parseFloat(value);
            } catch (Exception e) {
                return 0;
            }
        }
    }
}
