package com.valnolio.inthegametv.network

import com.google.gson.annotations.SerializedName

/**
 * Modelo de datos que representa un producto.
 *
 * Esta data class se utiliza para deserializar objetos Product mediante Gson.
 */
data class Product(
	val name: String,                     // Nombre del producto
	val id: String?,                      // Identificador del producto
	val description: String,              // Descripción del producto
	val image: String?,                   // Imagen del producto
	val actionBtnText: String,            // Texto del botón de acción
	val price: String,                    // Precio del producto (en formato string)
	val discount: Double,                 // Descuento aplicado
	val currency: String,                 // Moneda del precio
	val expoints: Double,                 // Puntos de experiencia asociados al producto
	val realItems: Int?,                  // Cantidad de ítems reales
	val url: String?,                     // URL opcional
	val categoryId: String?,              // ID de la categoría del producto
	
	@SerializedName("qrcodeimage")
	val qrCodeImage: String?,             // Imagen del código QR si aplica
	
	val sourceType: String?,              // Tipo de origen del producto
	val pointsXP: Int?,                   // Puntos XP del producto
	val customCSS: String?,               // CSS personalizado para renderizar el producto
	val slip: Int?,
	
	@SerializedName("user_id")
	val userId: String?                   // ID del usuario asociado (si aplica)
)
