/*
 * Chooses the image shown for a page and animation step from one sheet image. With sheetKind -2
 * the sheet is returned as is; otherwise pages inside the sheet range get a frame from a lazily
 * built PageAnimator holding 24 frames per page.
 */
package com.hg.jpdviewer;

import java.awt.image.BufferedImage;

public class PageSheet {
	public int offsetX = 0;
	public int offsetY = 0;

	public BufferedImage sheetImage;

	private PageAnimator sheetCache;

	public int sheetKind = -2;

	/**
	 * 页面在图像上的基准索引
	 */
	public int firstPage;

	/**
	 * 图像上能排列的页面个数
	 */
	public int pagesPerSheet = 0;

	/**
	 * 最后一张图像能排列的页面个数
	 */
	public int sheetLimit = 0;

	/**
	 * 第一张图索引
	 */
	public int sheetIndex = 0;

	/**
	 * 
	 * @param pageIndex
	 *            文档页码
	 * @param step
	 *            翻页的步骤
	 */
	public BufferedImage getPageImage(int pageIndex, int step) {
		BufferedImage image = null;
		if (sheetKind != -2) {
			if (sheetLimit == -1 || (pageIndex >= firstPage && pageIndex - firstPage < pagesPerSheet * sheetLimit)) {
				if (null == sheetCache)
					sheetCache = new PageAnimator(null, sheetImage, pagesPerSheet * 24, sheetKind == Jpd.atype_rotate ? PageAnimator.ROTATE : sheetKind);
				// E.g. firstPage 2, pagesPerSheet 4, page 7 and step 5 give frame (5 % 4) * 24 + 5
				// = 29.
				image = sheetCache.renderFrame((pageIndex - firstPage) % pagesPerSheet * 24 + step);
			} else if (pageIndex - firstPage >= pagesPerSheet * sheetLimit) {
				image = sheetImage;
			}
		} else {
			image = sheetImage;
		}
		return image;
	}

	public boolean isBeyondSheet(int pageIndex) {
		return sheetLimit != -1 && pageIndex - firstPage >= pagesPerSheet * sheetLimit;
	}
}
