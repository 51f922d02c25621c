package com.lannevik.SENKOM2;

/**
 * Stands for the chooser model that owns a WeightedResolveInfo (ActionBarSherlock's own model is
 * package-private). It has no members: the owner is only stored.
 */
final class ResolveOwner {
}
