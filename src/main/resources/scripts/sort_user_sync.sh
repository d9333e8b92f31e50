#!/bin/sh
# User sync file sort for UserSyncMerger (SORT_USER_SYNC_SCRIPT), run as: sort_user_sync.sh <in> <out>
# Sorts on ORG ID, USER NAME and CHANGE FLAG (fields 12, 18 and 62, '|' separated), file order kept within a key, so
# that the lines of one ORG ID ~ USER NAME ~ CHANGE FLAG key follow each other.
sort -s -t '|' -k12,12 -k18,18 -k62,62 -o "$2" "$1"
