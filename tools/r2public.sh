#!/bin/bash
# Turns a hand-written R.java with fixed ids into res/values/public.xml for aapt 1 (run by android-res.sh).
#   bash tools/r2public.sh src/main/java/co/ixtara/reader/R.java [existing.txt] > public.xml
# - existing.txt lists "type name" of the resources that exist: only those are pinned (ids always are)
# - type 0x01 may only hold attr in aapt 1: another type found there is built as 0x16 (android-res.sh moves it back)
# - ids get an <item type="id"> (aapt 1 checks public names before layouts' @+id exist)
# - every type not in the R gets a pin at a free type id, else aapt 1 fills 0x01 with it
awk '
  FILENAME == EXIST { exist[$1 " " $2] = 1; next }
  /class [a-z_]+ *\{/ { match($0, /class [a-z_]+/); t = substr($0, RSTART + 6, RLENGTH - 6) }
  t != "styleable" { s = $0 }
  t != "styleable" { while (match(s, /int [A-Za-z0-9_]+ *= *(0x[0-9a-fA-F]+|[0-9]+)/)) {
    split(substr(s, RSTART + 4, RLENGTH - 4), kv, / *= */); v = kv[2]; s = substr(s, RSTART + RLENGTH)
    if (v ~ /^0x/) { n = 0; for (i = 3; i <= length(v); i++) n = n * 16 + index("0123456789abcdef", tolower(substr(v, i, 1))) - 1; v = n }
    if (EXIST != "" && t != "id" && !((t " " kv[1]) in exist)) continue
    ty = int(v / 65536) % 256; if (ty == 1 && t != "attr") v += 21 * 65536
    used[int(v / 65536) % 256] = 1; have[t] = 1
    printf "  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", t, kv[1], v
    if (t == "id") printf "  <item type=\"id\" name=\"%s\"/>\n", kv[1]
  } }
  BEGIN { print "<resources>" }
  END {
    split("anim animator array attr bool color dimen drawable font id integer interpolator layout menu mipmap plurals raw string style transition xml", all, " ")
    next_id = 2
    for (k = 1; k in all; k++) if (!(all[k] in have)) {
      while (next_id in used) next_id++; used[next_id] = 1; x = all[k]
      printf "  <public type=\"%s\" name=\"type_pin\" id=\"0x7f%02x0000\"/>\n", x, next_id
      if (x == "array") print "  <array name=\"type_pin\"/>"
      else if (x == "plurals") print "  <plurals name=\"type_pin\"><item quantity=\"other\"></item></plurals>"
      else if (x == "style") print "  <style name=\"type_pin\"/>"
      else if (x == "attr") print "  <attr name=\"type_pin\" format=\"boolean\"/>"
      else if (x == "id") print "  <item type=\"id\" name=\"type_pin\"/>"
      else printf "  <item type=\"%s\" name=\"type_pin\">%s</item>\n", x, (x == "bool" ? "false" : x == "integer" ? "0" : x == "dimen" ? "0dp" : x == "color" ? "#0000" : x == "string" ? "" : "@null")
    }
    print "</resources>"
  }' EXIST="${2:-}" ${2:+"$2"} "$1"
