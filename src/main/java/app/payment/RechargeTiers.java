/*
 * Holds recharge limits and a list of amount and points tiers, and turns an entered amount into
 * the part that counts toward points plus the points earned. computeTier needs unit, minAmount and
 * maxAmount set first. getAmounts and getPoints need tiers set by parseTiers or setTiers.
 */
package app.payment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class RechargeTiers {
    private Integer unit;
    private Integer minUnits;
    private Integer maxUnits;
    private Integer minAmount;
    private Integer maxAmount;
    private List tiers; // 每项为 {金额, 积分}
    private String note; // 规则说明

    private Integer thresholdUnits;

    /**
     * 格式化substraction 和点数为字符串
     *
     * @param substraction 减多少金额
     * @param yuan         减多少元積分
     * @return 格式化后的字符串
     */
    public String formatDeduction(int substraction, int yuan) {
        // Amounts are in hundredths, so 2500 is shown as 25.00; the second value is printed as a
        // whole number.
        return String.format("-%1$.2f元/%2$d积分", substraction / 100f, yuan);
    }

    public void setUnit(Integer unit) {
        this.unit = unit;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setTiers(List tiers) {
        this.tiers = tiers;
    }

    /**
     * 从Json的梯度积分数据填充进来
     *
     * @param tiersJson 梯度积分数据，每项为 [金额, 积分]
     * @throws JSONException
     */
    public void parseTiers(JSONArray tiersJson) throws JSONException {
        this.tiers = new ArrayList();
        for (int i = 0; i < tiersJson.length(); i++) {
            // Only the first two numbers of each inner array are read; a shorter inner array or a
            // non-number makes getInt throw JSONException.
            int[] tierInfo = new int[]{
                    tiersJson.getJSONArray(i).getInt(0),
                    tiersJson.getJSONArray(i).getInt(1)
            };
            tiers.add(tierInfo);
        }
    }

    /**
     * 从梯度积分数据中提取梯度金额点数
     *
     * @return 各梯度的金额
     */
    public int[] getAmounts() {
        int[] amounts = new int[tiers.size()];
        for (int i = 0; i < tiers.size(); i++) {
            // The cast requires each list element to be an int array, which parseTiers guarantees
            // but setTiers does not check.
            int[] tierInfo = (int[]) tiers.get(i);
            amounts[i] = tierInfo[0];
        }
        return amounts;
    }

    /**
     * 根据输入的金额用梯度公式计算积分
     *
     * @param amount 金额
     * @return int[2] {结算金额, 点数}
     */
    public int[] computeTier(int amount) {
        int substract;

        // The branches pick the counted amount. With minAmount 1000, maxAmount 10000 and unit 100,
        // an input of 500 gives 0, 1000 gives 1000, 2550 rounds down to 2500, and 12000 is capped
        // at 10000. The points are then 0, 10, 25 and 100.
        if (amount < minAmount) { // 小于最小充值
            substract = 0;
        } else if (amount == minAmount) { // equals min charge amount
            substract = minAmount;
        } else if (amount < maxAmount) { // less than max charge amount
            // Integer division drops the remainder below one unit; a unit of zero throws
            // ArithmeticException here or on the points line.
            substract = amount / unit * unit;
        } else {
            substract = maxAmount;
        }
        int yuan = substract / unit;
        return new int[]{substract, yuan};

    }

    public void setMaxAmount(Integer maxAmount) {
        this.maxAmount = maxAmount;
    }

    /**
     * 从梯度积分数据中提取梯度积分点数
     *
     * @return 各梯度的积分
     */
    public int[] getPoints() {
        int[] points = new int[tiers.size()];
        for (int i = 0; i < tiers.size(); i++) {
            int[] tierInfo = (int[]) tiers.get(i);
            points[i] = tierInfo[1];
        }
        return points;
    }

    public List getTiers() {
        return tiers;
    }

    public void setMinAmount(Integer minAmount) {
        this.minAmount = minAmount;
    }

    public Integer getUnit() {
        return unit;
    }

    public void setMinUnits(Integer minUnits) {
        this.minUnits = minUnits;
    }

    public Integer getMaxAmount() {
        return maxAmount;
    }

    public void setThresholdUnits(Integer thresholdUnits) {
        this.thresholdUnits = thresholdUnits;
    }

    public Integer getMinAmount() {
        return minAmount;
    }

    public void setMaxUnits(Integer maxUnits) {
        this.maxUnits = maxUnits;
    }

    public Integer getMinUnits() {
        return minUnits;
    }

    public Integer getThresholdUnits() {
        return thresholdUnits;
    }

    public String getNote() {
        return note;
    }

    public Integer getMaxUnits() {
        return maxUnits;
    }

}
