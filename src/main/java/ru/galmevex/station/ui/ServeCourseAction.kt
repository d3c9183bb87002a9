/*
 * Passes the stored next course, possibly null, to onServeCourse when invoked with no arguments.
 */
package ru.galmevex.station.ui

internal class ServeCourseAction(
    private val onServeCourse: (Int?) -> Unit,
    private val nextCourse: Int?,
) : () -> Unit {
    override fun invoke() {
        onServeCourse(nextCourse)
    }
}
