/*
 * Orders SimContact values ascending by contactId, for sorting or sorted collections.
 */
package ch.offgrid.android.link.sim

/** Orders contacts by id. */
internal class ContactIdComparator : Comparator<ch.offgrid.android.link.sim.SimContact> {
    override fun compare(a: ch.offgrid.android.link.sim.SimContact, b: ch.offgrid.android.link.sim.SimContact): Int =
        compareValues(a.contactId, b.contactId)
}
