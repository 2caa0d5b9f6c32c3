/*
 * Gives BaseQuickAdapter subclasses a single row layout and routes each row's binding to
 * convertItem. updateData replaces the whole list through setList.
 */
package adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/** A one-layout list adapter whose rows are bound by convertItem. */
abstract class BaseItemAdapter<T>(layoutResId: Int) : BaseQuickAdapter<T, BaseViewHolder>(layoutResId) {

    abstract fun convertItem(holder: BaseViewHolder, item: T)

    override fun convert(holder: BaseViewHolder, item: T) {
        convertItem(holder, item)
    }

    /** Replaces the rows with the given list. */
    fun updateData(list: List<T>) {
        setList(list)
    }
}
