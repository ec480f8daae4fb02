#!/usr/bin/env bash
# Stand-in for the DNS server: Debian's dnsmasq on loopback, serving the TXT records of records.conf beside this script.
# Runs the command it is given (a mvn call) with dnsjava's dns.server pointing at it, then stops it.
set -u
port=${DNS_PORT:-10053}
dnsmasq --no-daemon --port="$port" --listen-address=127.0.0.1 --bind-interfaces --no-resolv --no-hosts \
    --conf-file="$(dirname "$0")/records.conf" &
trap "kill $!" EXIT
"$@" -Ddns.server=127.0.0.1:"$port"
