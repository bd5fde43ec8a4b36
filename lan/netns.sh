#!/usr/bin/env bash
# The project's own LAN, 10.77.0.0/24, made of two network namespaces joined by a veth pair:
#   cleartv     the phone (lan0, 10.77.0.2), the stand-in TVs and servers (10.77.0.4 to
#               10.77.0.8, held on lo so that the phone's address is its only one) and the tests
#   cleartv-tv  the TV app (lan1, 10.77.0.3)
# Nothing in it is routed anywhere else.
#   bash lan/netns.sh [tv] [CMD ...]   set it up (idempotent), then run CMD in cleartv (or cleartv-tv)
# CLEARTV_LAN=NAME makes and uses a separate copy of the LAN (namespaces NAME and NAME-tv), e.g. for
# a test run beside starts that hold the same ports.
set -euo pipefail
lan=${CLEARTV_LAN:-cleartv}
for ns in "$lan" "$lan-tv"; do
  [ -e "/run/netns/$ns" ] || ip netns add "$ns"
  ip netns exec "$ns" ip link set lo up
done
phone() { ip netns exec "$lan" "$@"; }
tv() { ip netns exec "$lan-tv" "$@"; }
if ! phone ip link show lan0 >/dev/null 2>&1; then
  for host in 4 5 6 7 8; do phone ip addr add "10.77.0.$host/32" dev lo; done
  phone ip link add lan0 type veth peer name lan1 netns "$lan-tv"
  phone ip addr add 10.77.0.2/24 dev lan0
  phone ip link set lan0 up
  phone ip route add 224.0.0.0/4 dev lan0
  tv ip addr add 10.77.0.3/24 dev lan1
  tv ip link set lan1 up
  tv ip route add 224.0.0.0/4 dev lan1
fi
ns=$lan
if [ "${1:-}" = tv ]; then ns=$lan-tv; shift; fi
if [ $# -gt 0 ]; then exec ip netns exec "$ns" "$@"; fi
