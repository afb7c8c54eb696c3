package ch.offgrid.android.link.sim

/** Orders groups by id. */
internal class GroupIdComparator : Comparator<SimGroup> {
    /**
     * compareValues avoids subtraction, so group ids at the extremes still order correctly.
     */
    override fun compare(a: SimGroup, b: SimGroup): Int = compareValues(a.groupId, b.groupId)
}
