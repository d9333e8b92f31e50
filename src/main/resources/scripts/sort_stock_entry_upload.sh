#!/bin/sh
# Stock entry upload sort for StockEntryUploadMerger (SORT_STOCK_ENTRY_UPLOAD_SCRIPT), run as: sort_stock_entry_upload.sh <in> <out>
# Sorts on bill number, product id and start serial (fields 3, 5, 7, '|' separated): the bill the bean orders by.
sort -t '|' -k3,3 -k5,5 -k7,7 -o "$2" "$1"
