package app.torvador.gateway.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import app.torvador.gateway.data.entity.RuleEntity

import kotlinx.coroutines.flow.Flow

/**
 * Rules DAO; the order here decides which rule the evaluator sees first.
 */
@Dao
interface RuleDao {

    /**
     * Newest first for display.
     */
    @Query("SELECT * FROM rules ORDER BY createdAt DESC")
    fun observeAll(): Flow<List<RuleEntity>>

    /** Newest first for the evaluator. */
    @Query("SELECT * FROM rules ORDER BY createdAt DESC")
    suspend fun list(): List<RuleEntity>

    /**
     * Returns null when the id is absent.
     */
    @Query("SELECT * FROM rules WHERE id = :id")
    suspend fun getById(id: String): RuleEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(rule: RuleEntity)

    /**
     * No-op when the row does not exist; use upsert to create.
     */
    @Update
    suspend fun update(rule: RuleEntity)

    /**
     * Returns 0 when nothing matched the id.
     */
    @Query("DELETE FROM rules WHERE id = :id")
    suspend fun deleteById(id: String): Int

    /**
     * Atomic in SQL so concurrent matches each count once.
     */
    @Query("UPDATE rules SET matchCount = matchCount + 1 WHERE id = :id")
    suspend fun incrementMatch(id: String)
}
