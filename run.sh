#!/usr/bin/env bash
# Starts the program: builds it, starts the stubs/ content server on loopback, then opens
# MicroEmulator's window (a 240x320 resizable device) running the MReadMIDlet class.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP=$(cat target/classpath.txt)
KXML=$(tr ':' '\n' < target/classpath.txt | grep kxml2)
java -cp target/test-classes stubs.ContentServer &
SERVER=$!
trap 'kill $SERVER' EXIT
sleep 1
java -cp "$CP" org.microemu.app.Main --resizableDevice 240 320 \
  --appclasspath "target/classes:$KXML" com.huawei.mread.midlet.MReadMIDlet
