#!/bin/bash
# A plain stand-in for the installed server's replace_manager_certificate_gui.sh (used with
# -DMSMS_HOME=stubs/msms_home). Imports certificate file $1 into the server's key store
# (server/conf/manager.keystore, store password in $CERTIFICATE_PASSWORD) with keytool,
# replacing the earlier "manager" entry, and exits with keytool's status.
KEYSTORE="$(cd "$(dirname "$0")/../.." && pwd)/server/conf/manager.keystore"
mkdir -p "$(dirname "$KEYSTORE")" || exit 1
KEYTOOL="${JAVA_IBM_HOME:+$JAVA_IBM_HOME/bin/}keytool"
"$KEYTOOL" -printcert -file "$1" >/dev/null || exit 1
[ -f "$KEYSTORE" ] && "$KEYTOOL" -delete -alias manager -keystore "$KEYSTORE" -storepass:env CERTIFICATE_PASSWORD >/dev/null 2>&1
"$KEYTOOL" -importcert -noprompt -alias manager -file "$1" -keystore "$KEYSTORE" -storepass:env CERTIFICATE_PASSWORD
