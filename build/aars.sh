#!/usr/bin/env bash
# Puts the classes of every AAR in $1 (classes.jar and libs/*.jar) into the class folder $2:
# Maven itself puts no AAR on a class path.
set -euo pipefail
src=$1 dest=$2 tmp=$(mktemp -d)
mkdir -p "$dest"
for aar in "$src"/*.aar; do
  [ -e "$aar" ] || continue
  rm -rf "$tmp"/*
  unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -e "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class' -d "$dest"
  done
done
rm -rf "$tmp"
