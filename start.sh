#!/usr/bin/env bash
# Starts the app under Robolectric against the replacement weather server (started when nothing
# answers), then reads commands from standard input (see README). Extra arguments are JVM options.
set -e
cd "$(dirname "$0")"
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
exec java -Drobolectric.usePreinstrumentedJars=false -Djdk.net.hosts.file=stubs/hosts "$@" \
	-cp target/test-classes:target/classes:target/monitor/classes.jar:$(cat target/classpath.txt) \
	org.junit.runner.JUnitCore com.veldenor.android.Launcher
