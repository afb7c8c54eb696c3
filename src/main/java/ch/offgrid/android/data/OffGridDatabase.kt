/*
 * Room database declaration at schema version 4 over five entity tables, exposing one DAO per
 * area. exportSchema makes Room write a schema file for each version at build time.
 */
package ch.offgrid.android.data

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [
        ContactEntity::class,
        MessageEntity::class,
        GroupEntity::class,
        GroupMemberEntity::class,
        SettingEntity::class,
    ],
    version = 4,
    exportSchema = true,
)
abstract class OffGridDatabase : RoomDatabase() {
    abstract fun contacts(): ContactDao
    abstract fun messages(): MessageDao
    abstract fun groups(): GroupDao
    abstract fun settings(): SettingDao
    abstract fun maintenance(): MaintenanceDao
}
