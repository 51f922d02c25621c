package com.lannevik.SENKOM2;

import android.content.pm.ResolveInfo;

import java.math.BigDecimal;

/**
 * Pairs a ResolveInfo with a mutable float weight and an owner reference. Ordering, equality and
 * hashing look only at the weight, so two entries with the same weight compare and hash as equal
 * whatever ResolveInfo they hold.
 */
public final class WeightedResolveInfo implements Comparable {
    final ResolveOwner owner;
    public final ResolveInfo resolveInfo;
    /**
     * Public and mutable; it is not final, and it feeds compareTo, equals and hashCode.
     */
    public float weight;
    
    public WeightedResolveInfo(ResolveOwner owner, ResolveInfo resolveInfo) {
        super();
        this.owner = owner;
        this.resolveInfo = resolveInfo;
    }
    
    // Orders by descending weight.
    @Override
    public final int compareTo(Object other) {
        // Subtracts the raw float bit patterns, other minus this. For non-negative floats these
        // patterns increase with the value. For example, this 1.0 (0x3F800000) against other 2.0
        // (0x40000000) gives a positive result, so 1.0 sorts after 2.0.
        return Float.floatToIntBits(((WeightedResolveInfo)other).weight) - Float.floatToIntBits(this.weight);
    }
    
    @Override
    public final boolean equals(Object other) {
        boolean result;
        if(this == other) {
            result = true;
        } else if(other == null) {
            result = false;
        } else if(this.getClass() != other.getClass()) {
            result = false;
        } else if(Float.floatToIntBits(this.weight) != Float.floatToIntBits(((WeightedResolveInfo)other).weight)) {
            result = false;
        } else {
            result = true;
        }

        return result;
    }

    @Override
    public final int hashCode() {
        // Uses the same weight bits as equals, so equal objects get equal hashes. owner and
        // resolveInfo play no part.
        return Float.floatToIntBits(this.weight) + 31;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        builder.append("resolveInfo:").append(this.resolveInfo.toString());
        // new BigDecimal(float) prints the exact binary value; for example, 0.1f appears as
        // 0.100000001490116119384765625.
        builder.append("; weight:").append(new BigDecimal(this.weight));
        return builder.append("]").toString();
    }
}
