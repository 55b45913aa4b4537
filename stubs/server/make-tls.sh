#!/usr/bin/env bash
# Makes the stand-in servers' certificate (for the content servers' host names) and a trust store that
# holds only it. Run by Maven before the tests; nothing of this goes into git.
#   $1: the folder to write server.p12 and trust.p12 into
set -euo pipefail
dir=$1
rm -rf "$dir" && mkdir -p "$dir"
keytool -genkeypair -keystore "$dir/server.p12" -storetype PKCS12 -storepass stand-in -keypass stand-in \
  -alias stand-in -keyalg RSA -keysize 2048 -validity 30 -dname "CN=stand-in" \
  -ext "SAN=dns:books-cdn.example,dns:audio-cdn.example,dns:content.example,dns:api.example,dns:localhost" 2>/dev/null
keytool -exportcert -keystore "$dir/server.p12" -storepass stand-in -alias stand-in -file "$dir/stand-in.cer" 2>/dev/null
keytool -importcert -noprompt -keystore "$dir/trust.p12" -storetype PKCS12 -storepass stand-in \
  -alias stand-in -file "$dir/stand-in.cer" 2>/dev/null
