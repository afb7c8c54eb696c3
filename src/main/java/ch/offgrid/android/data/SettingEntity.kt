package ch.offgrid.android.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One app setting: a key/value row of the settings table. */
@Entity(tableName = "settings")
data class SettingEntity(
    @PrimaryKey val key: String,
    val value: String,
)
