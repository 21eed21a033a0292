#!/bin/sh
# Builds the MIDlet and starts it in MicroEmulator's window on the stubs/ handset.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/emulator.cp -Dmdep.includeScope=provided
exec java -cp "$(cat target/emulator.cp):stubs:target/classes" org.microemu.app.Main \
	--device org/microemu/device/default/handset.xml Main
