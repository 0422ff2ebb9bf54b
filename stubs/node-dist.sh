#!/usr/bin/env bash
# Stand-in for the Node.js download site (https://nodejs.org/dist), which these machines cannot reach.
# Builds DIR/v18.20.5/node-v18.20.5-linux-<arch>.tar.gz from the npm registry's node-linux-<arch> 18.20.5
# (its bin/node, repacked as node-v18.20.5-linux-<arch>/bin/node). NodeVerifier downloads from it when
# the system property fenrovel.node.dist is file:DIR. Needs npm.
set -euo pipefail
dir=$(realpath -m "${1:?usage: node-dist.sh DIR}")
version=18.20.5
case "$(uname -m)" in
  aarch64|arm64) arch=arm64 ;;
  x86_64|amd64) arch=x64 ;;
  *) echo "node-dist.sh: unsupported architecture $(uname -m)" >&2; exit 1 ;;
esac
name=node-v$version-linux-$arch
out=$dir/v$version/$name.tar.gz
[ -f "$out" ] && exit 0
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
(cd "$work" && npm pack --silent "node-linux-$arch@$version" > /dev/null && tar xzf "node-linux-$arch-$version.tgz")
mkdir -p "$work/$name/bin" "$dir/v$version"
mv "$work/package/bin/node" "$work/$name/bin/node"
tar czf "$out" -C "$work" "$name"
echo "node-dist.sh: $out"
