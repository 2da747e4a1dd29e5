/*
 * Lists exactly two modes, GRAPHIC and PARAMETRIC, as plain constants.
 */
package ru.minevo.core.model

enum class EqMode { GRAPHIC, PARAMETRIC }
