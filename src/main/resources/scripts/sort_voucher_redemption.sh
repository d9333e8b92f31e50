#!/bin/sh
# Voucher redemption feed sort for VoucherRedemption / ReProcessVoucherRedemption (SORT_VOUCHER_REDEMPTION_SCRIPT).
# Run as: sort_voucher_redemption.sh <in> <out>. Sorts on the voucher serial number (field 4, '|' separated) so that duplicate serials follow each other.
sort -t '|' -k4,4 -o "$2" "$1"
