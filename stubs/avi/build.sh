#!/bin/sh
# Builds the stand-in for JavaEditorNative (JavaEditorNative.c beside this file) into
# target/native/libJavaEditorNative.so, with gcc and the JNI headers of the JDK of javac.
set -e
cd "$(dirname "$0")/../.."
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p target/native
gcc -O2 -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" \
	-o target/native/libJavaEditorNative.so stubs/avi/JavaEditorNative.c
