#!/bin/sh
# Organisation sync file sort for OrganizationSyncMerger (SORT_ORG_SYNC_SCRIPT), run as: sort_org_sync.sh <in> <out>
# Sorts on ORG ID and CHANGE FLAG (fields 12 and 58, '|' separated), file order kept within a key, so that the lines of
# one ORG ID ~ CHANGE FLAG key follow each other (duplicate creates, last modification wins).
sort -s -t '|' -k12,12 -k58,58 -o "$2" "$1"
