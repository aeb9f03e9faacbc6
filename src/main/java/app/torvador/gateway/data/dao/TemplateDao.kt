/*
 * Stores message templates keyed by numeric id. The observed list puts the most-used templates
 * first and the newest first among ties, and incrementUsage bumps the counter that drives that
 * order.
 */
package app.torvador.gateway.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import app.torvador.gateway.data.entity.TemplateEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface TemplateDao {

    @Query("SELECT * FROM templates ORDER BY usageCount DESC, createdAt DESC")
    fun observeAll(): Flow<List<TemplateEntity>>

    /**
     * Unordered, unlike observeAll. Callers needing an order must sort the result themselves.
     */
    @Query("SELECT * FROM templates")
    suspend fun list(): List<TemplateEntity>

    @Query("SELECT * FROM templates WHERE id = :id")
    suspend fun getById(id: Long): TemplateEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(template: TemplateEntity): Long

    @Update
    suspend fun update(template: TemplateEntity)

    @Query("DELETE FROM templates WHERE id = :id")
    suspend fun deleteById(id: Long): Int

    /**
     * The increment happens in SQL, so two bumps both count rather than one overwriting the other.
     * An unknown id changes nothing.
     */
    @Query("UPDATE templates SET usageCount = usageCount + 1 WHERE id = :id")
    suspend fun incrementUsage(id: Long)
}
