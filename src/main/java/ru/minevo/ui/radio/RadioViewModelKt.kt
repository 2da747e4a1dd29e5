package ru.minevo.ui.radio
