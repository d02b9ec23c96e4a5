#!/bin/sh
# Starts the web app in Jetty from bin/ (the action reads ../conf/); extra arguments go to Maven, e.g. -Djetty.http.port=8081
cd "$(dirname "$0")" && exec mvn -f ../pom.xml jetty:run "$@"
