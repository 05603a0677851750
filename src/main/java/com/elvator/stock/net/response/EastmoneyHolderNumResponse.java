package com.elvator.stock.net.response;

import java.util.List;

/**
 * 数据中心股东户数报表（RPT_F10_EH_HOLDERNUM）响应
 */
public class EastmoneyHolderNumResponse {
    private boolean success;
    private int code;
    private HolderNumResult result;

    public boolean isRequestSuccess() {
        return success && code == 0;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public HolderNumResult getResult() {
        return result;
    }

    public void setResult(HolderNumResult result) {
        this.result = result;
    }

    public static class HolderNumResult {
        private int pages;
        private List<HolderNumItem> data;

        public int getPages() {
            return pages;
        }

        public void setPages(int pages) {
            this.pages = pages;
        }

        public List<HolderNumItem> getData() {
            return data;
        }

        public void setData(List<HolderNumItem> data) {
            this.data = data;
        }
    }

    /**
     * 一期股东户数：截止日、户数、较上期变化（%）、人均流通股、股价、集中度、人均持仓金额（元）、
     * 十大股东及十大流通股东合计持股比例（%）
     */
    public static class HolderNumItem {
        private String END_DATE;
        private Integer HOLDER_TOTAL_NUM;
        private Double TOTAL_NUM_RATIO;
        private Integer AVG_FREE_SHARES;
        private Double PRICE;
        private String HOLD_FOCUS;
        private Double AVG_HOLD_AMT;
        private Double HOLD_RATIO_TOTAL;
        private Double FREEHOLD_RATIO_TOTAL;

        public String getEND_DATE() {
            return END_DATE;
        }

        public void setEND_DATE(String END_DATE) {
            this.END_DATE = END_DATE;
        }

        public Integer getHOLDER_TOTAL_NUM() {
            return HOLDER_TOTAL_NUM;
        }

        public void setHOLDER_TOTAL_NUM(Integer HOLDER_TOTAL_NUM) {
            this.HOLDER_TOTAL_NUM = HOLDER_TOTAL_NUM;
        }

        public Double getTOTAL_NUM_RATIO() {
            return TOTAL_NUM_RATIO;
        }

        public void setTOTAL_NUM_RATIO(Double TOTAL_NUM_RATIO) {
            this.TOTAL_NUM_RATIO = TOTAL_NUM_RATIO;
        }

        /** 变化幅度（不带符号），如 "3.25%"；无数据时为空串 */
        public String getTotalNumRatioStr() {
            return TOTAL_NUM_RATIO == null ? "" : String.format("%.2f%%", Math.abs(TOTAL_NUM_RATIO));
        }

        public Integer getAVG_FREE_SHARES() {
            return AVG_FREE_SHARES;
        }

        public void setAVG_FREE_SHARES(Integer AVG_FREE_SHARES) {
            this.AVG_FREE_SHARES = AVG_FREE_SHARES;
        }

        public void setPRICE(Double PRICE) {
            this.PRICE = PRICE;
        }

        public String getPriceStr() {
            return PRICE == null ? "" : String.format("%.2f", PRICE);
        }

        public String getHOLD_FOCUS() {
            return HOLD_FOCUS;
        }

        public void setHOLD_FOCUS(String HOLD_FOCUS) {
            this.HOLD_FOCUS = HOLD_FOCUS;
        }

        public void setAVG_HOLD_AMT(Double AVG_HOLD_AMT) {
            this.AVG_HOLD_AMT = AVG_HOLD_AMT;
        }

        /** 人均持仓金额，如 "12.35万元"；无数据时为空串 */
        public String getAvgHoldAmtStr() {
            if (AVG_HOLD_AMT == null) {
                return "";
            }
            return AVG_HOLD_AMT >= 10000 ? String.format("%.2f万元", AVG_HOLD_AMT / 10000) : String.format("%.2f元", AVG_HOLD_AMT);
        }

        public boolean hasTop10Data() {
            return HOLD_RATIO_TOTAL != null;
        }

        public void setHOLD_RATIO_TOTAL(Double HOLD_RATIO_TOTAL) {
            this.HOLD_RATIO_TOTAL = HOLD_RATIO_TOTAL;
        }

        public String getHoldRatioTotalStr() {
            return HOLD_RATIO_TOTAL == null ? "" : String.format("%.2f", HOLD_RATIO_TOTAL);
        }

        public void setFREEHOLD_RATIO_TOTAL(Double FREEHOLD_RATIO_TOTAL) {
            this.FREEHOLD_RATIO_TOTAL = FREEHOLD_RATIO_TOTAL;
        }

        public String getFreeholdRatioTotalStr() {
            return FREEHOLD_RATIO_TOTAL == null ? "" : String.format("%.2f", FREEHOLD_RATIO_TOTAL);
        }
    }
}
