/*
 * Shows a fixed number of photo slots in a RecyclerView, where each PhotoItem is either empty and
 * drawn as a dotted placeholder or holds a bitmap drawn with rounded corners. Tapping an empty
 * slot calls into the hosting activity, cast according to adapterOpenMode, to obtain an image.
 * That activity then passes the bitmap to setImage, which fills the first empty slot. Deleting a
 * photo removes its item and appends a new empty PhotoItem, so the slot count stays the same and
 * later photos shift forward.
 */
package com.evvara.terramedicum.Main.Fragments.SecondOpinion.Adapters

import android.app.Activity
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.recyclerview.widget.RecyclerView

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.CasePhotoActivity
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.YourCaseEditActivity
import com.evvara.terramedicum.Models.PhotoItem
import com.evvara.terramedicum.Quiz.Components.helpUsImprovePop
import com.evvara.terramedicum.R

/**
 * context must be the activity that matches adapterOpenMode, because the tap handler casts it:
 * "screenshot" needs helpUsImprovePop, "camera" needs CasePhotoActivity, and any other value needs
 * YourCaseEditActivity.
 */
class CasePhotosListAdapter(private val context: Activity, var itemsList: ArrayList<PhotoItem>,private var adapterOpenMode:String="camera"): RecyclerView.Adapter<CasePhotosListAdapter.MyViewHolder>() {

    /**
     * This is a plain assignment, so it starts as the same list object as itemsList, not a copy.
     */
    var tempItemsList:ArrayList<PhotoItem> = itemsList


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val layoutInflater: LayoutInflater = LayoutInflater.from(parent.context)
        val root: View =
            layoutInflater.inflate(R.layout.photo_view, parent, false)

        return MyViewHolder(root)

    }

    override fun getItemCount(): Int {
        return itemsList.size
    }


    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val item = itemsList[position]

        // Tapping an empty slot asks the hosting activity for a new image, depending on the open mode
        holder.rootImage.setOnClickListener(View.OnClickListener {
            // Only slots that report empty react to taps. A filled slot changes only through its
            // delete icon.
            if(itemsList[position].getIsEmpty()){
                if(adapterOpenMode=="screenshot")
                (context as helpUsImprovePop).helpUsImprovePopUploadImageFromGalerey()
                else if(adapterOpenMode=="camera")
                    (context as CasePhotoActivity).pickImageFromGallery()
                else{
                    (context as YourCaseEditActivity).openCamera()
                }
            }

        })
        // Worked example: slots [A, B, empty] become [B, empty, empty] after deleting A. The full
        // refresh is needed because every later position moves.
        holder.deleteShownImage.setOnClickListener(View.OnClickListener {
            itemsList.remove((itemsList[position]))
            itemsList.add(PhotoItem())
            notifyDataSetChanged()
            tempItemsList = itemsList
        })

        if(item.getIsEmpty()!=true){
            holder.defaultImage.visibility=View.GONE
            holder.shownImage.visibility=View.VISIBLE
            // Photos marked uneditable stay visible but cannot be deleted.
            if(item.getUneditble()!=true)
            holder.deleteShownImage.visibility=View.VISIBLE
            else
                holder.deleteShownImage.visibility=View.GONE



            val circularBitmapDrawable =
                RoundedBitmapDrawableFactory.create(this.context!!.resources, item.getPhoto())
            // The corner radius is 8dp converted to pixels for this context. The !! on the next
            // line throws if AppManager or the conversion yields null.
            val px: Float? =AppManager.getInstance()?.convertDpToPixel(8.0f,context)
            circularBitmapDrawable.cornerRadius = px!!.toFloat()
            holder.shownImage.background=circularBitmapDrawable
        }
        else{
            holder.defaultImage.visibility=View.VISIBLE
            // Empty slots get a gray dotted rounded background in place of a bitmap.
            holder.shownImage.background=ContextCompat.getDrawable(context, R.drawable.rounded_corners_editbox_gray_dots)
            holder.deleteShownImage.visibility=View.GONE
        }

    }

    /**
     * The view lookups in photo_view are done once per inflated row and reused on every rebind.
     */
    class MyViewHolder(val imageView: View): RecyclerView.ViewHolder(imageView){
        var shownImage:ConstraintLayout = imageView.findViewById(R.id.curr_taken_photo)
        var deleteShownImage: ImageView = imageView.findViewById(R.id.delete_taken_photo)
        var defaultImage: ImageView = imageView.findViewById(R.id.default_taken_photo)
        var rootImage: ConstraintLayout = imageView.findViewById(R.id.photo_item_root)
    }

    /**
     * Scans from index 0 and stores the bitmap only in the first empty slot. For example, [A,
     * empty, empty] becomes [A, bitmap, empty]. If no slot is empty, the bitmap is dropped, but
     * the list is still refreshed.
     */
    fun setImage(bitmap: Bitmap){
        for (index in 0..itemsList.size - 1) {
            if(itemsList[index].getIsEmpty()==true) {
                itemsList[index].setPhoto(bitmap)
                break
            }
        }
        tempItemsList = itemsList
        notifyDataSetChanged()
    }

    /**
     * Ids are just positions, so an item's id changes when a delete shifts it.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }



    /**
     * Copies the element references into a new list, so later changes to the caller's list do not
     * alter the adapter's list. The PhotoItem objects themselves are shared.
     */
    fun setElements(newElements: ArrayList<PhotoItem>) {
        itemsList = ArrayList()
        for (index in 0..newElements.size - 1) {
            itemsList.add(newElements.get(index));
        }
        notifyDataSetChanged()
    }
}
