/*
 * Client course history, paged by PagedCourses and kept live by the realtime course stream.
 */
package com.jalrovik.icab.shared.presentation.courses

import androidx.lifecycle.viewModelScope
import com.jalrovik.icab.shared.data.realtime.ClientRealtime
import com.jalrovik.icab.shared.domain.repository.CourseRepository
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** The client's course history; each realtime update replaces the listed course with its id. */
class CoursesListViewModel(
    repo: CourseRepository,
    realtime: ClientRealtime,
) : PagedCourses({ page, status -> repo.listCourses(page = page, status = status) }) {

    init {
        viewModelScope.launch {
            // Collected for the view model's lifetime; an update only replaces a course already
            // listed, in place, and one not on the loaded pages is dropped.
            realtime.courseUpdates.collect { course ->
                _state.update { s -> s.copy(courses = s.courses.map { if (it.id == course.id) course else it }) }
            }
        }
    }
}
