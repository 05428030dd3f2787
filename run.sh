#!/usr/bin/env bash
# Builds the war and runs the whole gateway on this machine:
#   sample directory (UnboundID in-memory server)  ldap://localhost:10389, LDAPS twin ldaps://localhost:10636
#   IdP stand-in                                    http://localhost:8090/moas
#   Tomcat 9 with the gateway                       http://localhost:8080/calsator/
# Ctrl-C stops everything it started.
#   ./run.sh            build, deploy a fresh calsator.war (settings start from the shipped file) and run
#   ./run.sh --restart  run Tomcat again as it was left: no build, no redeploy, saved settings kept
set -euo pipefail
cd "$(dirname "$0")"
TOMCAT_VERSION=9.0.98
UNBOUNDID_VERSION=7.0.3
JSON_VERSION=20240303
REPO="${HOME}/.m2/repository"
CATALINA_HOME="$PWD/target/apache-tomcat-$TOMCAT_VERSION"

if [ "${1:-}" != "--restart" ]; then
    mvn -B -q -DskipTests package
    for artifact in com.unboundid:unboundid-ldapsdk:$UNBOUNDID_VERSION org.json:json:$JSON_VERSION \
                    org.apache.tomcat:tomcat:$TOMCAT_VERSION:tar.gz; do
        mvn -B -q dependency:get -Dartifact=$artifact -Dtransitive=false
    done
    if [ ! -d "$CATALINA_HOME" ]; then
        tar -xzf "$REPO/org/apache/tomcat/tomcat/$TOMCAT_VERSION/tomcat-$TOMCAT_VERSION.tar.gz" -C target
    fi
    rm -rf "$CATALINA_HOME/webapps/calsator" "$CATALINA_HOME/webapps/calsator.war"
    cp target/calsator.war "$CATALINA_HOME/webapps/calsator.war"
fi

LDAP_JAR="$REPO/com/unboundid/unboundid-ldapsdk/$UNBOUNDID_VERSION/unboundid-ldapsdk-$UNBOUNDID_VERSION.jar"
JSON_JAR="$REPO/org/json/json/$JSON_VERSION/json-$JSON_VERSION.jar"
pids=()
trap 'kill "${pids[@]}" 2>/dev/null; wait' EXIT INT TERM

java -cp "$LDAP_JAR" com.unboundid.ldap.listener.InMemoryDirectoryServerTool \
    --baseDN dc=example,dc=com --port 10389 --ldifFile stubs/directory.ldif &
pids+=($!)
java -cp "$LDAP_JAR" com.unboundid.ldap.listener.InMemoryDirectoryServerTool \
    --baseDN dc=example,dc=com --port 10636 --useSSL --generateSelfSignedCertificate --ldifFile stubs/directory.ldif &
pids+=($!)
java -cp "$JSON_JAR" stubs/idp/IdpStandIn.java 8090 &
pids+=($!)

export CATALINA_HOME
echo "Gateway: http://localhost:8080/calsator/  (IdP URL to type at first login: http://localhost:8090/moas)"
cd "$CATALINA_HOME/bin"
./catalina.sh run &
pids+=($!)
wait "${pids[-1]}"
