/*
 * Keeps a count of remaining uses in app preferences, read once per instance on first access, and
 * reports each change to QuotaListener. consume deducts at most one use per instance and never
 * goes below zero. addBonus adds ten uses, and restoreOne lifts an empty count to one.
 */
package app.nomedia.scan;

import app.core.AppController;

/**
 * 用于记录和nomedia相关的操作配额
 */
public class ScanQuota {


    // 剩余次数，-1 表示尚未读取
    private int remaining = -1;
    // 是否使用过
    private boolean used = false;

    private final QuotaListener listener;

    public ScanQuota(QuotaListener listener) {
        this.listener = listener;
    }

    /**
     * -1 marks a count not yet read. An absent preference reads as 0.
     */
    private void loadCount() {
        if (remaining == -1) {
            remaining = AppController.INSTANCE.appSettings.getPrefs().getInt("s1000", 0);
        }
    }

    private void notifyListener() {
        listener.onQuotaChanged(hasRemaining(), remaining);
    }

    private void saveCount() {
        AppController.INSTANCE.appSettings.putInt2("s1000", remaining);
    }

    public void consume() {
        // 在一次操作中只扣除一次配额
        if (used) {
            return;
        }

        getRemaining();

        used = true;
        // Example: a stored 0 becomes -1, is clamped back to 0, is saved, and the listener
        // receives (false, 0).
        remaining--;
        if (remaining < 0) {
            remaining = 0;
        }

        saveCount();
        notifyListener();
    }

    /**
     * Only an empty count changes. The new value of 1 is kept in memory and written only by a
     * later consume or addBonus.
     */
    public void restoreOne() {
        getRemaining();
        if (remaining == 0) {
            remaining = 1;
            notifyListener();
        }
    }

    public int getRemaining() {
        loadCount();
        return remaining;
    }


    public boolean hasRemaining() {
        getRemaining();
        return remaining > 0;
    }

    /**
     * 给用户充值10次操作次数
     */
    public void addBonus() {
        getRemaining();
        // Example: 3 becomes 13, which is saved and reported as (true, 13).
        remaining += 10;

        saveCount();
        notifyListener();
    }

    public interface QuotaListener {
        void onQuotaChanged(boolean isRemaining, int amount);
    }
}
