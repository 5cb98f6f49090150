#!/bin/sh
# Stand-in for the PrioritizeTypeDependency exporter, a .NET program that can't be built here.
# Usage: BIN_PATH SITE_PACKAGES_JSON OUT_ROOT. For each *.dll in BIN_PATH it writes
# OUT_ROOT/dots/<dll>.dot, a digraph named after the dll that links the dll to each module of
# SITE_PACKAGES_JSON whose name the dll's bytes hold, case aside, as an assembly holds the names
# of those it references.
bin="$1"
packages="$2"
dots="$3/dots"
if [ ! -d "$bin" ]; then
    echo "PrioritizeTypeDependency: $bin is not a folder" >&2
    exit 1
fi
mkdir -p "$dots" || exit 1
for dll in "$bin"/*.dll; do
    [ -f "$dll" ] || continue
    name=$(basename "$dll")
    {
        echo "digraph \"$name\" {"
        sed -n 's/^ *"\([^"]*\)": .*/\1/p' "$packages" | while IFS= read -r module; do
            if grep -aqiF -- "$module" "$dll"; then
                echo "    \"$name\" -> \"$module\";"
            fi
        done
        echo "}"
    } > "$dots/$name.dot"
done
