#!/bin/sh
# Starts the server of this install. The working directory is <install>/bin: the server finds
# ../conf, ../classes, ../jars (haboob.jar), ../corelib (the libraries) and ../logs from it, and
# creates the Derby database under ../db.
#
#   start.sh                    the whole server on this machine, in one JVM (Haboob)
#   start.sh CN|TE|TX [name]    one cluster node of the given type (NodeExec); the name defaults
#                               to the type
#
# The first five --add-exports are those the code needs on JDK 17; the others let Crossworks
# install the JRE's own security providers named in ../conf/security_providers.xml.
cd "$(dirname "$0")" || exit 1
mkdir -p ../logs ../db

JAVA_FLAGS="--add-exports java.xml/com.sun.org.apache.xerces.internal.xs=ALL-UNNAMED
 --add-exports java.xml/com.sun.org.apache.xerces.internal.impl.xs=ALL-UNNAMED
 --add-exports java.xml/com.sun.org.apache.xml.internal.serialize=ALL-UNNAMED
 --add-exports java.xml.crypto/org.jcp.xml.dsig.internal.dom=ALL-UNNAMED
 --add-exports java.xml/com.sun.org.apache.xerces.internal.utils=ALL-UNNAMED
 --add-exports java.base/sun.security.provider=ALL-UNNAMED
 --add-exports java.base/sun.security.rsa=ALL-UNNAMED
 --add-exports jdk.crypto.ec/sun.security.ec=ALL-UNNAMED
 --add-exports java.base/sun.security.ssl=ALL-UNNAMED
 --add-exports java.base/com.sun.crypto.provider=ALL-UNNAMED
 -Ddalrolia.haboob.classpath=../classes:../jars:../corelib
 -Ddalrolia.cluster.logDir=../logs
 -Djava.security.auth.login.config=../conf/jaas.config
 -Djava.security.properties=../conf/xmldsig.security
 -Dderby.system.home=../db"

# The network names of this machine that netConfig (NetConfig) writes to <uname -n>_environment.
MACHINE_NAME=$(uname -n)
[ -f "./${MACHINE_NAME}_environment" ] && . "./${MACHINE_NAME}_environment"
JAVA_FLAGS="$JAVA_FLAGS -Ddalrolia.network.machineName=$MACHINE_NAME
 ${CYC_SHORT_NETWORK_NAME:+-Ddalrolia.network.shortName=$CYC_SHORT_NETWORK_NAME}
 ${CYC_LONG_NETWORK_NAME:+-Ddalrolia.network.longName=$CYC_LONG_NETWORK_NAME}
 ${CYC_NETWORK_NAME:+-Ddalrolia.network.name=$CYC_NETWORK_NAME}"

if [ $# -eq 0 ]; then
  exec java $JAVA_FLAGS -Ddalrolia.cluster.executive.enabled=false \
    -cp ../classes com.dalrolia.clusterold.startup.Boot
fi

case "$1" in
  CN|TE|TX) ;;
  *) echo "usage: $0 [CN|TE|TX [node name]]" >&2; exit 2 ;;
esac
exec java $JAVA_FLAGS -Ddalrolia.cluster.executive.enabled=true \
  -Ddalrolia.cluster.node.type="$1" -Ddalrolia.cluster.node.name="${2:-$1}" \
  -cp ../classes com.dalrolia.clusterold.startup.Boot
