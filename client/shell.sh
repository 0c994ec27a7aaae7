#!/bin/sh
# Runs the mqclient:* shell commands and the MessageClient web service. Build first with "mvn -B package".
DIR=$(cd "$(dirname "$0")" && pwd)
exec java $JAVA_OPTS -cp "$DIR/target/classes:$(cat "$DIR/target/classpath.txt")" \
    org.jboss.fuse.qa.server.tools.fabric.client.ClientShell "$@"
