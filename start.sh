#!/bin/bash
# Builds the provider and runs Keycloak 26.4.7 with it (start-dev, port 8080), Keycloak's own
# database on PostgreSQL: set KC_DB_URL, KC_DB_USERNAME, KC_DB_PASSWORD and, on the first start,
# KC_BOOTSTRAP_ADMIN_USERNAME and KC_BOOTSTRAP_ADMIN_PASSWORD (see README.md).
set -e
cd "$(dirname "$0")"
kc=target/keycloak-26.4.7
mvn -q -B package -DskipTests
[ -d $kc ] || mvn -q -B dependency:unpack -Dartifact=org.keycloak:keycloak-quarkus-dist:26.4.7:zip -DoutputDirectory=target
mvn -q -B dependency:copy-dependencies -DincludeScope=runtime -DoutputDirectory=$kc/providers
cp target/keycloak-jdbc-user-storage-1.0.0.jar $kc/providers/
export KC_DB=postgres
exec bash $kc/bin/kc.sh start-dev
