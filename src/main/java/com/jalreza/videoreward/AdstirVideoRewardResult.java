package com.jalreza.videoreward;

/**
 * Video play result.
 */
public class AdstirVideoRewardResult {
    public enum Status {
        /**
         * The ad was completely played through.
         */
        SHOWN,
        /**
         * The ad was failed to be played through.
         */
        NOTSHOWN,
        /**
         * The ad was skipped.
         */
        SKIPPED,
        /**
         * The ad play was cancelled.
         */
        CANCELED,
        /**
         * Ad was not returned even when called. Ad fill is not achieved.
         */
        NOFILL,
    }

    private Status status;
    private String name = null;
    private int amount = 0;

    protected int getAmount() {
        return amount;
    }

    protected String getName() {
        return name;
    }

    public Status getStatus() {
        return status;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    protected void setName(String name) {
        this.name = name;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

}
