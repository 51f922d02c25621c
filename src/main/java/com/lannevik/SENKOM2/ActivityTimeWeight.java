package com.lannevik.SENKOM2;

import android.content.ComponentName;

import java.math.BigDecimal;

/**
 * Simple class to store information about an activity chosen
 * (given by name) in a specific past moment (given by time)
 * and with a specific intensity (given by a weight).
 *
 */
public final class ActivityTimeWeight {
    /**
     * What activity was used.
     */
    public final ComponentName   activity;
    /**
     * When it was used (System.currentTimeMillis()).
     */
    public final long            time;
    /**
     * An importance weight to be associated with this event.
     */
    public final float           weight;


    /**
     * Create an ActivityTimeWeight item with the given information.
     *
     * @param inActivity An activity name flattened to a String.
     * @param inTime A time in milliseconds since it was chosen as returned by
     *            {@link System#currentTimeMillis()}.
     * @param inWeight An associated weight to make this event more or less important.
     */
    public ActivityTimeWeight(final String inActivity, final long inTime, final float inWeight) {
        // unflattenFromString returns null for a string without a "/" separator, so activity may
        // be null; equals and hashCode allow for that.
        this(ComponentName.unflattenFromString(inActivity), inTime, inWeight);
    }

    /**
     * Create an ActivityTimeWeight item with the given information.
     *
     * @param inActivity An activity name as know by the Android system.
     * @param inTime A time in milliseconds since it was chosen as returned by
     *            {@link System#currentTimeMillis()}.
     * @param inWeight An associated weight to make this event more or less important.
     */
    public ActivityTimeWeight(final ComponentName inActivity, final long inTime, final float inWeight) {
        this.activity = inActivity;
        this.time     = inTime;
        this.weight   = inWeight;
    }

    /**
     * Equal only when activity, time and weight all match. Weights are compared by bit pattern, so
     * NaN equals NaN while 0.0f and -0.0f differ, matching hashCode.
     */
    @Override
    public boolean equals(Object inOther) {
        boolean bEquals = true;

        if(this == inOther) {
            bEquals = true;
        } else if(inOther == null) {
            bEquals = false;
        } else if(getClass() != inOther.getClass()) {
            bEquals = false;
        } else {
            final ActivityTimeWeight other = (ActivityTimeWeight) inOther;

            if(activity == null) {
                if(other.activity != null) {
                    bEquals = false;
                }
            } else if(!activity.equals(other.activity)) {
                bEquals = false;
            }

            if( (bEquals) && (time != other.time) ) {
                bEquals = false;
            }

            if( (bEquals) && (Float.floatToIntBits(weight) != Float.floatToIntBits(other.weight)) ) {
                bEquals = false;
            }
        }

        return bEquals;
    }

    @Override
    public int hashCode() {
        int hash = 1;

        hash = 31 * hash + (activity == null ? 0 : activity.hashCode());
        // Folds the high 32 bits into the low ones; for time 0x100000002 this gives 3.
        hash = 31 * hash + (int) (time ^ (time >>> 32));
        hash = 31 * hash + Float.floatToIntBits(weight);

        return hash;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();

        sb.append("[");
        sb.append("; activity:").append(activity);
        sb.append("; time:").append(time);
        // BigDecimal prints the float's exact binary value, so 0.1f appears as
        // 0.100000001490116119384765625 rather than 0.1.
        sb.append("; weight:").append(new BigDecimal(weight));
        sb.append("]");

        return sb.toString();
    }
}
