package com.valnolio.inthegametv.network

data class AnswerDetail(
    private val answer: String,
    private val image: String?,
    private val showImageOnly: Boolean?
) {
    fun getAnswer(): String {
        return answer
    }

    fun getImage(): String? {
        return image
    }

    /**
     * A nullable Boolean, so null is distinct from false and needs its own default.
     */
    fun getShowImageOnly(): Boolean? {
        return showImageOnly
    }

}
