package ru.minevo.audioengine;

public final class R {
    private R() {}
}
