package com.valnolio.inthegametv

/**
 * points is the integer running total, while the per-answer amounts are Double; pointsGiven,
 * giftPointsGiven and userLevel may be absent.
 */
data class AnswerTriviaResponseData (
    val userId: String,            // id de usuario (string)
    val questionId: String,        // id de pregunta (string)
    val answer: String,            // respuesta
    val correctAnswer: AnswerDetail ,   // detalle de la respuesta correcta
    val isCorrect: Boolean,        // es false si el usuario no contestó correctamente, true si contestó correctamente
    val expoints_given : Double,   // Puntos entregados
    val points: Int,               // Puntos totales del usuario (integer)
    val pointsGiven: Double?,      // pointsGiven es la cantidad de puntos que se le asignó al usuario al acertar con la respuesta.
    val giftPointsGiven: Double?,  // giftPointsGiven es la cantidad de puntos de regalo que se le asignó al usuario al acertar con la respuesta.
    val userLevel: UserLevel?      // Información actualizada del nivel actual del usuario
)
