package com.rallelio.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Small state accessors for the rooms screen's fields and the routine that loads the room list.

private var MutableState<List<RoomItem>>.rooms: List<RoomItem>
    get() = value
    set(value) { this.value = value }

/**
 * Setting these writes the state's value, so composables reading it recompose.
 */
internal var MutableState<Boolean>.showCreate: Boolean
    get() = value
    set(value) { this.value = value }

internal var MutableState<String>.newName: String
    get() = value
    set(value) { this.value = value }

internal var MutableState<String>.newTopic: String
    get() = value
    set(value) { this.value = value }

private var MutableState<String>.errMsg: String
    get() = value
    set(value) { this.value = value }

/**
 * Returns at once; the list is replaced later, when the launched fetch completes, so callers
 * cannot expect new rooms right after the call.
 */
internal fun loadRooms(scope: CoroutineScope, roomsState: MutableState<List<RoomItem>>) {
    scope.launch {
        // Failures while fetching or storing the list are ignored and leave the current list as it is.
        val r = try { ApiClient.getRooms() } catch (e: Exception) { return@launch }
        try { roomsState.rooms = r } catch (e: Exception) { }
    }
}
