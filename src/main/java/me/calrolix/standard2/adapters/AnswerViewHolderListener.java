/*
 * Callback by which an answer row reports a yes or no tap to its adapter.
 */
package me.calrolix.standard2.adapters;

interface AnswerViewHolderListener {
    void onRate(FAQAdapter.AnswerViewHolder holder, boolean helpful);
}
