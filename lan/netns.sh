#!/usr/bin/env bash
# The project's own LAN: a network namespace "cleartv" with a veth pair on 10.77.0.0/24.
# lan0 carries the phone (10.77.0.2); lan1 carries the TV (10.77.0.3) and the stand-in TVs and
# servers (10.77.0.4 and up). Nothing in it is routed anywhere else.
#   bash lan/netns.sh           set it up (idempotent)
#   bash lan/netns.sh CMD ...   set it up, then run CMD inside it
set -euo pipefail
ns=cleartv
if ! ip netns list | grep -qw "$ns"; then
  ip netns add "$ns"
fi
inside() { ip netns exec "$ns" "$@"; }
inside ip link set lo up
if ! inside ip link show lan0 >/dev/null 2>&1; then
  inside ip link add lan0 type veth peer name lan1
  inside ip addr add 10.77.0.2/24 dev lan0
  for host in 3 4 5 6 7 8; do inside ip addr add "10.77.0.$host/24" dev lan1; done
  inside ip link set lan0 up
  inside ip link set lan1 up
  inside ip route add 224.0.0.0/4 dev lan0
fi
if [ $# -gt 0 ]; then exec ip netns exec "$ns" "$@"; fi
